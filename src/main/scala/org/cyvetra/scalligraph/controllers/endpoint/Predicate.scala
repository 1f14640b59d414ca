package org.cyvetra.scalligraph.controllers.endpoint

import enumeratum.EnumEntry
import org.apache.tinkerpop.gremlin.process.traversal.{P, PBiPredicate}
import org.cyvetra.scalligraph.models.{FullTextPredicate, Mapping}
import play.api.libs.json._
import sttp.tapir.{FieldName, Schema, SchemaType, Validator}

/**
 * A condition on the value of a field, as a TinkerPop predicate.
 */
trait Predicate {
  def p: P[_]
}

trait IsDefinedPredicate {

  /**
   * Accepts any value that is present (not null).
   */
  def isDefinedP: P[_] = new P[Any](IsDefinedPredicate.isDefined, null)
}

object IsDefinedPredicate {
  val isDefined: PBiPredicate[Any, Any] = new PBiPredicate[Any, Any] {
    override def test(value: Any, ignored: Any): Boolean = value != null
    override def getPredicateName: String                = "isDefined"
  }
}

/**
 * A filter on the entities of an endpoint.
 */
trait Filter

/**
 * A predicate on one field: {"operatorOrField": "<field>", "predicate": {"operator": ..., ...}}.
 */
case class FieldPredicate[+T <: Predicate](operatorOrField: String, predicate: T) extends Filter

object FieldPredicate {

  /**
   * The documented schema of a filter on fieldName of entityName: the field name, then the
   * predicate described by predicateSchema.
   */
  def schema[T <: Predicate](entityName: String, fieldName: String, predicateSchema: Schema[T]): Schema[FieldPredicate[T]] =
    Schema(
      SchemaType.SProduct[FieldPredicate[T]](
        List(
          SchemaType.SProductField[FieldPredicate[T], String](
            FieldName("operatorOrField"),
            Schema.string.validate(Validator.enumeration(List(fieldName))),
            fp => Some(fp.operatorOrField)
          ),
          SchemaType.SProductField[FieldPredicate[T], T](FieldName("predicate"), predicateSchema, fp => Some(fp.predicate))
        )
      ),
      Some(Schema.SName(s"$entityName${fieldName.capitalize}FieldPredicate"))
    )

  // The DummyImplicit tells this form from the other one once erased.
  def schema[T <: Predicate](entityName: String, fieldName: String)(predicateSchema: Schema[T])(implicit
      d: DummyImplicit
  ): Schema[FieldPredicate[T]] =
    schema(entityName, fieldName, predicateSchema)

  def reads[T <: Predicate](predicateReads: Reads[T]): Reads[FieldPredicate[T]] =
    Reads { js =>
      for {
        field     <- (js \ "operatorOrField").validate[String]
        predicate <- (js \ "predicate").validate(predicateReads).repath(JsPath \ "predicate")
      } yield FieldPredicate(field, predicate)
    }

  def writes[T <: Predicate](predicateWrites: Writes[T]): Writes[FieldPredicate[T]] =
    Writes(fp => Json.obj("operatorOrField" -> fp.operatorOrField, "predicate" -> predicateWrites.writes(fp.predicate)))
}

/**
 * How the filters of a kind of field are read, written and documented.
 */
trait FilterSchema[F <: Filter] {
  val name: String
  def schema(entityName: String, fieldName: String): Schema[F]
  def reads(implicit filterReads: Reads[Filter]): Reads[F]
  def writes(implicit filterWrites: Writes[Filter]): Writes[F]
  val isSortable: Boolean
  val mapping: Option[Mapping[_, _, _]]
}

/**
 * Mixed in the operator enumerations: each operator's singleton type gets a schema that accepts
 * its entry name alone, which the derived predicate schemas need.
 */
trait EnumSchema[E <: EnumEntry] {
  implicit def entrySchema[T <: E](implicit entry: ValueOf[T]): Schema[T] = StringValidators.constantStringSchema(entry.value)
}

object StringValidators {

  /**
   * A string schema that accepts the entry's name alone.
   */
  def constantStringSchema[T <: EnumEntry](entry: T): Schema[T] =
    Schema(SchemaType.SString[T]()).validate(Validator.enumeration(List(entry), (e: T) => Some(e.entryName)))
}

object StringP {

  /**
   * Matches the texts that the pattern matches as a whole, ignoring case, where "*" stands for any
   * characters: "ab*" matches "Abc".
   */
  def like(pattern: String): P[String] = new P(Like, pattern)

  /**
   * Matches the texts that hold every word of the value, ignoring case, where "*" in a word stands
   * for any characters: "quick fo*" matches "The quick brown fox".
   */
  def tokenLike(value: String): P[String] = new P(TokenLike, value)

  private def wildcardRegex(pattern: String): String =
    pattern.split("\\*", -1).map(java.util.regex.Pattern.quote).mkString("(?is)", ".*", "")

  private def words(text: String): Seq[String] = text.split("[^\\p{L}\\p{N}*]+").toSeq.filter(_.nonEmpty)

  object Like extends PBiPredicate[String, String] {
    override def test(value: String, pattern: String): Boolean = value != null && value.matches(wildcardRegex(pattern))
    override def getPredicateName: String                      = "like"
  }

  object TokenLike extends PBiPredicate[String, String] with FullTextPredicate {
    override def test(value: String, pattern: String): Boolean =
      value != null && {
        val valueWords = words(value)
        words(pattern).forall(word => valueWords.exists(_.matches(wildcardRegex(word))))
      }
    override def getPredicateName: String = "tokenLike"
  }
}
