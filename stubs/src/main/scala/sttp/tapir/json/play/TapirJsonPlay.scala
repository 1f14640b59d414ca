// Stand-in for tapir-json-play's TapirJsonPlay, which the registry does not serve.
// Written from its callers: a JSON codec built from Play JSON Reads/Writes, and a schema for JsValue.
package sttp.tapir.json.play

import play.api.libs.json._
import sttp.tapir.Codec.JsonCodec
import sttp.tapir.DecodeResult.Error.{JsonDecodeException, JsonError}
import sttp.tapir.{Codec, DecodeResult, FieldName, Schema}

import scala.reflect.ClassTag
import scala.util.{Failure, Success, Try}

/**
 * The JSON booleans (JsTrue, JsFalse), which have no Reads of their own: written as they are, read
 * back when the text parses to a value of their type.
 */
trait TapirJsonPlayValues {
  implicit def playJsBooleanCodec[J <: JsBoolean](implicit classTag: ClassTag[J]): JsonCodec[J] =
    Codec.json[J] { s =>
      Try(Json.parse(s)) match {
        case Success(classTag(value)) => DecodeResult.Value(value)
        case Success(other)           => DecodeResult.Mismatch(classTag.runtimeClass.getSimpleName, Json.stringify(other))
        case Failure(exception)       => DecodeResult.Error(s, JsonDecodeException(Nil, exception))
      }
    }(Json.stringify)(Schema.any[J])
}

trait TapirJsonPlay extends TapirJsonPlayValues {

  implicit def readsWritesCodec[T: Reads: Writes: Schema]: JsonCodec[T] =
    Codec.json[T] { s =>
      Try(Json.parse(s)) match {
        case Failure(exception) => DecodeResult.Error(s, JsonDecodeException(Nil, exception))
        case Success(jsValue) =>
          implicitly[Reads[T]].reads(jsValue) match {
            case JsSuccess(value, _) => DecodeResult.Value(value)
            case JsError(errors) =>
              val jsonErrors = errors.toList.flatMap { case (path, validationErrors) =>
                val fields = path.path.map {
                  case KeyPathNode(key)     => FieldName(key)
                  case IdxPathNode(index)   => FieldName(index.toString)
                  case RecursiveSearch(key) => FieldName(key)
                }
                validationErrors.map(validationError => JsonError(validationError.message, fields))
              }
              DecodeResult.Error(s, JsonDecodeException(jsonErrors, JsResultException(errors)))
          }
      }
    }(t => Json.stringify(Json.toJson(t)))

  implicit val schemaForPlayJsValue: Schema[JsValue] = Schema.any[JsValue]
}
