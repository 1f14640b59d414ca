/*
 * Defines the string filter operators and predicates for the API. It describes them to tapir,
 * reads and writes them as JSON, and turns each one into a Gremlin `P` for graph traversals. JSON
 * is read in two steps: the `"operator"` field picks one concrete case class, and that class's own
 * `reads` parses the remaining fields. `StringPredicate` serves optional string properties and
 * also allows `isDefined`. `MandatoryStringPredicate` serves required properties: its schema lists
 * five operators, and it reuses the reads and writes of `StringPredicate`.
 */
package org.cyvetra.scalligraph.controllers.endpoint

import enumeratum._
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.models.{Mapping, UMapping}
import play.api.libs.functional.syntax._
import play.api.libs.json._
import sttp.tapir._

sealed trait StringOperator extends EnumEntry

/**
 * Each `entryName` override sets the exact string used in JSON and in the schema, for example
 * `"isDefined"` for `IsDefined`.
 */
object StringOperator extends Enum[StringOperator] with PlayInsensitiveJsonEnum[StringOperator] with EnumSchema[StringOperator] {
  case object Ne        extends StringOperator { override val entryName: String = "ne"      }
  case object Eq        extends StringOperator { override val entryName: String = "eq"      }
  case object Like      extends StringOperator { override val entryName: String = "like"    }
  case object Match     extends StringOperator { override val entryName: String = "match"   }
  case object In        extends StringOperator { override val entryName: String = "in"      }
  case object IsDefined extends StringOperator {
    override val entryName: String = "isDefined"
  }

  /**
   * enumeratum's `findValues` macro collects the six case objects declared above.
   */
  override def values: IndexedSeq[StringOperator] = findValues
  implicit val schema: Schema[StringOperator]     = Schema.derivedEnumeration[StringOperator].defaultStringBased
}

sealed trait StringPredicate extends Predicate {
  val operator: StringOperator
}

object StringPredicate extends FilterSchema[FieldPredicate[StringPredicate]] {
  override val name: String = "String"

  /**
   * The schema variant is chosen by the `entryName` of `operator`, so `{"operator":"in"}` is
   * documented with the shape of `StringInPredicate`.
   */
  val predicateSchema: Schema[StringPredicate] =
    Schema
      .oneOfUsingField[StringPredicate, StringOperator](_.operator, _.entryName)(
        StringOperator.Ne        -> Schema.derived[StringNePredicate].title("ne"),
        StringOperator.Eq        -> Schema.derived[StringEqPredicate].title("eq"),
        StringOperator.Like      -> Schema.derived[StringLikePredicate].title("like"),
        StringOperator.Match     -> Schema.derived[StringMatchPredicate].title("match"),
        StringOperator.In        -> Schema.derived[StringInPredicate].title("in"),
        StringOperator.IsDefined -> Schema.derived[StringIsDefinedPredicate].title("isDefined")
      )
      .name(Schema.SName("StringPredicate"))

  /**
   * Only `"operator"` is validated first, using the enum's `jsonFormat`. An unknown operator
   * becomes a `JsError` and no variant reads runs. For example,
   * `{"operator":"in","values":["a","b"]}` gives `StringInPredicate(In, Seq("a","b"))`.
   */
  private val predicateReads: Reads[StringPredicate] = Reads { (js: JsValue) =>
    (js \ "operator")
      .validate[StringOperator](StringOperator.jsonFormat)
      .flatMap {
        case StringOperator.Ne        => js.validate[StringNePredicate]
        case StringOperator.Eq        => js.validate[StringEqPredicate]
        case StringOperator.Like      => js.validate[StringLikePredicate]
        case StringOperator.Match     => js.validate[StringMatchPredicate]
        case StringOperator.In        => js.validate[StringInPredicate]
        case StringOperator.IsDefined => js.validate[StringIsDefinedPredicate]
      }
  }
  /**
   * Dispatches on the runtime class to each companion's `writes`; the trait is sealed, so this
   * match covers all six cases.
   */
  private val predicateWrites: Writes[StringPredicate] = Writes[StringPredicate] {
    case p: StringNePredicate    => StringNePredicate.writes.writes(p)
    case p: StringEqPredicate    => StringEqPredicate.writes.writes(p)
    case p: StringLikePredicate  => StringLikePredicate.writes.writes(p)
    case p: StringMatchPredicate => StringMatchPredicate.writes.writes(p)
    case p: StringInPredicate    => StringInPredicate.writes.writes(p)
    case p: StringIsDefinedPredicate => StringIsDefinedPredicate.writes.writes(p)
  }
  override val isSortable: Boolean                  = true
  /**
   * The mapping is optional here, which matches offering `isDefined`. The mandatory variant below
   * uses the plain string mapping.
   */
  override val mapping: Option[Mapping[_, _, _]]    = Some(UMapping.string.optional)
  override def schema(entityName: String, fieldName: String): Schema[FieldPredicate[StringPredicate]] =
    FieldPredicate.schema[StringPredicate](entityName, fieldName)(predicateSchema)
  override def reads(implicit filterReads: Reads[Filter]): Reads[FieldPredicate[StringPredicate]] =
    FieldPredicate.reads[StringPredicate](predicateReads)
  override def writes(implicit filterWrites: Writes[Filter]): Writes[FieldPredicate[StringPredicate]] =
    FieldPredicate.writes[StringPredicate](predicateWrites)
}

object MandatoryStringPredicate extends FilterSchema[FieldPredicate[StringPredicate]] {
  override val name: String = "MandatoryString"

  // Same operators as StringPredicate, without isDefined
  val predicateSchema: Schema[StringPredicate] =
    Schema
      .oneOfUsingField[StringPredicate, StringOperator](_.operator, _.entryName)(
        StringOperator.Ne    -> Schema.derived[StringNePredicate].title("ne"),
        StringOperator.Eq    -> Schema.derived[StringEqPredicate].title("eq"),
        StringOperator.Like  -> Schema.derived[StringLikePredicate].title("like"),
        StringOperator.Match -> Schema.derived[StringMatchPredicate].title("match"),
        StringOperator.In    -> Schema.derived[StringInPredicate].title("in")
      )
      .name(Schema.SName("MandatoryStringPredicate"))
  override val isSortable: Boolean                  = true
  /**
   * The non-optional string mapping is used for fields that always hold a value.
   */
  override val mapping: Option[Mapping[_, _, _]]    = Some(UMapping.string)
  override def schema(entityName: String, fieldName: String): Schema[FieldPredicate[StringPredicate]] =
    FieldPredicate.schema[StringPredicate](entityName, fieldName)(predicateSchema)
  /**
   * Delegates to `StringPredicate.reads`, so reading goes through the same operator dispatch as
   * the optional variant.
   */
  override def reads(implicit filterReads: Reads[Filter]): Reads[FieldPredicate[StringPredicate]] = StringPredicate.reads
  override def writes(implicit filterWrites: Writes[Filter]): Writes[FieldPredicate[StringPredicate]] =
    StringPredicate.writes
}

case class StringNePredicate(operator: StringOperator.Ne.type, value: String) extends StringPredicate {
  /**
   * Matches property values that are not equal to `value`.
   */
  override def p: P[_] = P.neq(value)
}

object StringNePredicate {
  /**
   * Only `"value"` is read, and `operator` is filled with the singleton. The operator string has
   * already been checked by `predicateReads`.
   */
  implicit val reads: Reads[StringNePredicate] = (__ \ "value").read[String].map(value => StringNePredicate(StringOperator.Ne, value))
  /**
   * Play's `Writes` is contravariant, so the enum's writes serialises the singleton `operator`.
   * The output looks like `{"operator":"ne","value":"x"}`.
   */
  implicit val writes: Writes[StringNePredicate] = Json.writes[StringNePredicate]
}

case class StringEqPredicate(operator: StringOperator.Eq.type, value: String) extends StringPredicate {
  override def p: P[_] = P.eq(value)
}

object StringEqPredicate {
  /**
   * Reads the operand from `"value"`; a missing or non-string value fails with a `JsError` for
   * that path.
   */
  implicit val reads: Reads[StringEqPredicate] = (__ \ "value").read[String].map(value => StringEqPredicate(StringOperator.Eq, value))
  implicit val writes: Writes[StringEqPredicate] = Json.writes[StringEqPredicate]
}

case class StringLikePredicate(operator: StringOperator.Like.type, value: String) extends StringPredicate {
  /**
   * `"like"` builds its traversal predicate with `StringP.like` on the raw value.
   */
  override def p: P[_] = StringP.like(value)
}

object StringLikePredicate {
  implicit val reads: Reads[StringLikePredicate] = (__ \ "value").read[String].map(value => StringLikePredicate(StringOperator.Like, value))
  implicit val writes: Writes[StringLikePredicate] = Json.writes[StringLikePredicate]
}

case class StringMatchPredicate(operator: StringOperator.Match.type, value: String) extends StringPredicate {
  /**
   * `"match"` is mapped to `StringP.tokenLike`, not to a regular expression predicate.
   */
  override def p: P[_] = StringP.tokenLike(value)
}

object StringMatchPredicate {
  implicit val reads: Reads[StringMatchPredicate]  = (__ \ "value").read[String].map(value => StringMatchPredicate(StringOperator.Match, value))
  implicit val writes: Writes[StringMatchPredicate] = Json.writes[StringMatchPredicate]
}

/**
 * Unlike the other operand-carrying variants, this one carries a sequence under the JSON key
 * `"values"`.
 */
case class StringInPredicate(operator: StringOperator.In.type, values: Seq[String]) extends StringPredicate {
  /**
   * The sequence is expanded into varargs for `P.within`, so the property must equal one of the
   * listed strings.
   */
  override def p: P[_] = P.within(values: _*)
}

object StringInPredicate {
  implicit val reads: Reads[StringInPredicate]  = (__ \ "values").read[Seq[String]].map(values => StringInPredicate(StringOperator.In, values))
  implicit val writes: Writes[StringInPredicate] = Json.writes[StringInPredicate]
}

case class StringIsDefinedPredicate(operator: StringOperator.IsDefined.type) extends StringPredicate with IsDefinedPredicate {
  override def p: P[_] = isDefinedP
}

object StringIsDefinedPredicate {
  /**
   * No operand is needed, so reading always succeeds and ignores every other field in the object.
   */
  implicit val reads: Reads[StringIsDefinedPredicate] = Reads.pure(StringIsDefinedPredicate(StringOperator.IsDefined))
  implicit val writes: Writes[StringIsDefinedPredicate] =
    // Written by hand and emits only the operator, so it round-trips through the `reads` above.
    Writes[StringIsDefinedPredicate](_ => Json.obj("operator" -> "isDefined"))
}
