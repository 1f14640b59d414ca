/*
 * Provides tapir helpers to mix into endpoint definitions. They include JSON codecs that turn an
 * empty or "null" body into None, streamed JSON response bodies built from Pekko sources, and a
 * typed file-download output. Extension methods tag an endpoint with capabilities, permissions,
 * scopes and flags as attributes, and most of them also write the values into the generated API
 * docs. The streaming codecs only encode: decoding always returns an error. Attribute keys come
 * from the companion object and EntrypointWithEndpoint, so any code that reads them must use the
 * same keys.
 */
package org.cyvetra.scalligraph.controllers

import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.auth.{Permission, Scope}
import play.api.libs.json._
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.{Header, HeaderNames, StatusCode}
import sttp.tapir._
import sttp.tapir.codec.refined.TapirCodecRefined
import sttp.tapir.docs.apispec.DocsExtensionAttribute._
import sttp.tapir.generic.auto.SchemaDerivation
import sttp.tapir.json.play.TapirJsonPlay

import java.nio.charset.StandardCharsets
import scala.concurrent.duration.{Duration, FiniteDuration}
import scala.util.{Failure, Success, Try}

trait ScalligraphEndpoint extends Tapir with TapirJsonPlay with SchemaDerivation with TapirCodecRefined {

  /**
   * Decoding has three outcomes: an empty string or the literal "null" gives Value(None),
   * unparsable text gives an error with no field list, and a Reads failure gives one JsonError per
   * validation error.
   */
  implicit def readsWritesCodecOption[T: Reads: Writes: Schema]: Codec.JsonCodec[Option[T]] = Codec.json[Option[T]] { s =>
    if (s.nonEmpty && s != "null")
      Try(Json.parse(s)) match {
        case Failure(exception) => DecodeResult.Error(s, DecodeResult.Error.JsonDecodeException(List.empty, exception))
        case Success(jsValue) =>
          implicitly[Reads[T]].reads(jsValue) match {
            case JsError(errors) =>
              val jsonErrors = errors
                .flatMap {
                  case (path, validationErrors) =>
                    // Play renders a JsPath such as /title as "obj.title", so splitting on dots
                    // gives the field names obj and title.
                    val fields = path.toJsonString.split("\\.").toList.map(FieldName(_))
                    validationErrors.map(validationError => fields -> validationError)
                }
                .map {
                  case (fields, validationError) =>
                    DecodeResult.Error.JsonError(validationError.message, fields)
                }
                .toList
              DecodeResult.Error(s, DecodeResult.Error.JsonDecodeException(jsonErrors, JsResultException(errors)))
            case JsSuccess(value, _) => DecodeResult.Value(Some(value))
          }
      }
    else DecodeResult.Value(None)
  }(t => Json.stringify(Json.toJson(t)))

  /**
   * Accepts any content type, so a request with no body decodes to None instead of failing.
   */
  def jsonOptionalBody[T: Reads: Writes: Schema]: EndpointIO.Body[String, Option[T]] = stringBodyUtf8AnyFormat(readsWritesCodecOption[T])

  /**
   * Response-only stream body: elements are written one by one as a JSON array, and the docs show
   * the schema of Seq[T].
   */
  def jsonStreamBody[T: Writes: Schema]: StreamBodyIO[Source[ByteString, Any], Source[T, Any], PekkoStreams] = {
    val schemaList = implicitly[Schema[Seq[T]]]
    StreamBodyIO[Source[ByteString, Any], Source[T, Any], PekkoStreams](
      PekkoStreams,
      new Codec[Source[ByteString, Any], Source[T, Any], CodecFormat.Json] {

        override def rawDecode(l: Source[ByteString, Any]): DecodeResult[Source[T, Any]] =
          // Decoding is not supported, so this body can only serve as an output.
          DecodeResult.Error("Not implemented", new RuntimeException("Not implemented"))

        // Streams the elements as a JSON array
        override def encode(
            h: Source[T, Any]
        ): Source[ByteString, Any] =
          // Intersperse adds "[" before the first element, "," between elements and "]" after the
          // last. For elements 1 and 2 the output is "[", "1", ",", "2", "]", and an empty source
          // still gives "[]".
          h.map(t => Json.toJson(t).toString)
            .intersperse("[", ",", "]")
            .map(ByteString.fromString)

        override def schema: Schema[Source[T, Any]] = schemaList.as[Source[T, Any]]

        override def format: CodecFormat.Json = CodecFormat.Json()
      },
      EndpointIO.Info.empty,
      Some(StandardCharsets.UTF_8),
      Nil
    )
  }

  def outputListStreamBody[T: Writes](implicit
      outputListSchema: Schema[OutputList[T]]
  ): StreamBodyIO[Source[ByteString, Any], OutputList[T], PekkoStreams] =
    StreamBodyIO[Source[ByteString, Any], OutputList[T], PekkoStreams](
      PekkoStreams,
      new Codec[Source[ByteString, Any], OutputList[T], CodecFormat.Json] {

        override def rawDecode(l: Source[ByteString, Any]): DecodeResult[OutputList[T]] =
          DecodeResult.Error("Not implemented", new RuntimeException("Not Implemented"))

        // Streams the list as a JSON object whose "data" field is a JSON array
        override def encode(h: OutputList[T]): Source[ByteString, Any] = {
          // With one entry the output is {"data":[...]}, where the array is streamed as it is
          // produced.
          val fields = Map(
            "data" -> h.data.map(t => Json.toJson(t).toString).intersperse("[", ",", "]")
          )
          Source(fields)
            .map {
              case (key, valueSource) =>
                // Each entry becomes its quoted key and a colon followed by its value stream.
                // flatMapConcat then drains these sub-streams one after another, which keeps the
                // braces and commas in order.
                Source.single(s""""$key":""") ++ valueSource
            }
            .intersperse(Source.single("{"), Source.single(","), Source.single("}"))
            .flatMapConcat(identity)
            .map(ByteString.fromString)
        }

        override def schema: Schema[OutputList[T]] = outputListSchema

        override def format: CodecFormat.Json = CodecFormat.Json()
      },
      EndpointIO.Info.empty,
      Some(StandardCharsets.UTF_8),
      Nil
    )

  // Removes binary (file) fields from the documented schema of the body
  def jsonBodyRemoveFileParts[T: Reads: Writes: Schema]: EndpointIO.Body[String, T] =
    // Only the documented schema changes: decoding still uses the full readsWritesCodec. Product
    // fields whose schema is binary, or an option of binary, are dropped, and non-product schemas
    // pass through unchanged.
    stringBodyUtf8AnyFormat(
      readsWritesCodec[T]
        .schema { (schema: Schema[T]) =>
          val schemaType: SchemaType[T] = schema.schemaType match {
            case SchemaType.SProduct(fields) =>
              SchemaType.SProduct(fields.filterNot { field =>
                field.schema.schemaType match {
                  case _: SchemaType.SBinary[_]    => true
                  case SchemaType.SOption(element) => element.schemaType.isInstanceOf[SchemaType.SBinary[_]]
                  case _                           => false
                }
              })
            case other => other
          }
          schema.copy(schemaType = schemaType)
        }
    )

  /**
   * The handler must supply the stream, Content-Type, Content-Length and Content-Disposition in
   * that tuple order. The 200 status and the fixed Content-Transfer-Encoding header add no values
   * to the tuple.
   */
  val fileDownloadEndpointBody: EndpointOutput[(Source[ByteString, Any], String, Long, String)] =
    EndpointIO.StreamBodyWrapper(
      streamBinaryBody(PekkoStreams)(CodecFormat.OctetStream())
    ) and statusCode(StatusCode.Ok)
      .description("Success") and
      header[String](HeaderNames.ContentType)
        .description("MIME content type of the file.") and
      header[Long](HeaderNames.ContentLength)
        .description("File size in bytes.") and
      header[String](HeaderNames.ContentDisposition)
        .description("Formatted as `attachment; filename=<filename>`.") and
      header(Header(HeaderNames.ContentTransferEncoding, "binary"))
        .description("Always `binary` for file downloads.")

  implicit def optionReads[A: Reads]: Reads[Option[A]] =
    // Treats a JSON null as None.
    play.api.libs.json.Reads.optionWithNull[A]

  implicit class EndpointOps[SECURITY_INPUT, INPUT, ERROR_OUTPUT, OUTPUT, R](
      endpoint: Endpoint[SECURITY_INPUT, INPUT, ERROR_OUTPUT, OUTPUT, R]
  ) {

    def requireCapability(capabilities: Capability*): Endpoint[SECURITY_INPUT, INPUT, ERROR_OUTPUT, OUTPUT, R] = {
      // The attribute holds a Set, so duplicates collapse, while the docs extension lists the
      // names as given.
      val withAttribute = endpoint.attribute(ScalligraphEndpoint.capabilityAttribute, capabilities.toSet)
      withAttribute.info(withAttribute.info.docsExtension("x-TheHive-capabilities", Json.toJson(capabilities.map(_.name))))
    }

    def requirePermission(permissions: Permission*): Endpoint[SECURITY_INPUT, INPUT, ERROR_OUTPUT, OUTPUT, R] = {
      val withAttribute = endpoint.attribute(EntrypointWithEndpoint.permissionsAttribute, permissions.toSet)
      withAttribute.info(withAttribute.info.docsExtension("x-TheHive-permissions", Json.toJson(permissions)))
    }

    def requireScope(scopes: Scope*): Endpoint[SECURITY_INPUT, INPUT, ERROR_OUTPUT, OUTPUT, R] = {
      val withAttribute = endpoint.attribute(EntrypointWithEndpoint.scopesAttribute, scopes.toSet)
      withAttribute.info(withAttribute.info.docsExtension("x-TheHive-scopes", Json.toJson(scopes)))
    }

    /**
     * Sets only the attribute and adds nothing to the docs, unlike internal.
     */
    def ignoreMFAEnforcement: Endpoint[SECURITY_INPUT, INPUT, ERROR_OUTPUT, OUTPUT, R] =
      endpoint.attribute(EntrypointWithEndpoint.ignoreMFAEnforcementAttribute, ())
    def internal: Endpoint[SECURITY_INPUT, INPUT, ERROR_OUTPUT, OUTPUT, R] = {
      val withAttribute = endpoint.attribute(EntrypointWithEndpoint.internalAttribute, ())
      withAttribute.info(withAttribute.info.docsExtension("x-TheHive-internal", JsTrue))
    }
  }

  implicit val finiteDurationCodec: Codec[String, FiniteDuration, CodecFormat.TextPlain] =
    Codec.string.mapDecode { str =>
      // Duration parses text such as "10 seconds". "Inf" parses to an infinite duration, which the
      // last case rejects. Encoding uses toString, so 10 seconds is written back as "10 seconds".
      Try(Duration(str)) match {
        case Failure(exception)         => DecodeResult.Error(str, exception)
        case Success(d: FiniteDuration) => DecodeResult.Value(d)
        case _                          => DecodeResult.Error(str, new IllegalArgumentException("Should be a finite duration"))
      }
    }(_.toString)

  def flag(name: String): EndpointInput.Query[Boolean] =
    // A bare "?name" uses the flag value true, an absent parameter falls back to false, and
    // "?name=false" decodes to false.
    EndpointInput.Query(name, Some(true), Codec.listHead(Codec.boolean), EndpointIO.Info.empty).default(false)
}

object ScalligraphEndpoint {
  /**
   * Key under which requireCapability stores its capability set.
   */
  val capabilityAttribute: AttributeKey[Set[Capability]] = new AttributeKey[Set[Capability]]("capabilities")
}
