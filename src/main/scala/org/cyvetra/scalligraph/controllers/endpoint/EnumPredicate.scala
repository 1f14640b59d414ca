/*
 * Builds filter definitions for fields whose value is an entry of an enumeratum enumeration. The
 * pieces are an operator enum (ne, eq, in, isDefined), predicate case classes that each yield a
 * Gremlin `P`, and two `FilterSchema` objects that give a field its OpenAPI schema, JSON codecs
 * and mapping. Reading first validates the "operator" field and then hands the whole object to
 * that predicate's `Reads`, which sets the operator itself. Writing dispatches on the runtime
 * class. The mandatory variant reuses the optional variant's JSON codecs, but leaves isDefined out
 * of its schema and uses a non-optional mapping.
 */
package org.cyvetra.scalligraph.controllers.endpoint

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.models.{Mapping, UMapping}
import play.api.libs.functional.syntax._
import play.api.libs.json._
import sttp.tapir.generic.auto._
import sttp.tapir.{Schema, SchemaType, Validator}

import scala.reflect.ClassTag

sealed trait EnumOperator extends EnumEntry

/**
 * `PlayInsensitiveJsonEnum` matches entry names without regard to case, so both "EQ" and "eq" read
 * as `Eq`.
 */
object EnumOperator extends Enum[EnumOperator] with PlayInsensitiveJsonEnum[EnumOperator] with EnumSchema[EnumOperator] {
  case object Ne        extends EnumOperator { override val entryName: String = "ne" }
  case object Eq        extends EnumOperator { override val entryName: String = "eq" }
  case object In        extends EnumOperator { override val entryName: String = "in" }
  case object IsDefined extends EnumOperator { override val entryName: String = "isDefined" }
  override def values: IndexedSeq[EnumOperator] = findValues
  implicit val schema: Schema[EnumOperator]      = Schema.derivedEnumeration[EnumOperator].defaultStringBased
}

/**
  * Filter schemas for fields whose value is an entry of an enumeratum enumeration.
  * Predicates are described as a coproduct schema discriminated by the "operator" field.
  */
class OpenApiEnum[E <: EnumEntry: Format: ClassTag](enumeration: Enum[E]) {

  object EnumPredicate extends FilterSchema[FieldPredicate[EnumPredicate]] {
    /**
     * Scala object classes end in "$", so an enumeration object named Status gives the name
     * "EnumStatus".
     */
    override val name: String = "Enum" + enumeration.getClass.getSimpleName.stripSuffix("$")
    /**
     * Kept implicit because `Schema.derived` on the predicate case classes needs a `Schema[E]` for
     * their value fields. It documents E as a string limited to the entry names.
     */
    implicit private val eSchema: Schema[E] = Schema(SchemaType.SString[E]())
      .validate(Validator.enumeration(enumeration.values.toList).encode(_.entryName))
      .name(Schema.SName(name + "Values"))

    /**
     * The variants are told apart by the operator's entry name. The ne, eq and in variants get
     * names prefixed with the field and entity, so each field gets distinct schema names;
     * isDefined has no value and is given no name.
     */
    override def schema(entityName: String, fieldName: String): Schema[FieldPredicate[EnumPredicate]] =
      FieldPredicate
        .schema(
          entityName,
          fieldName,
          Schema.oneOfUsingField[EnumPredicate, EnumOperator](_.operator, _.entryName)(
            EnumOperator.Ne -> Schema.derived[EnumNePredicate].title("ne").name(Schema.SName(s"$fieldName${entityName}Ne")),
            EnumOperator.Eq -> Schema.derived[EnumEqPredicate].title("eq").name(Schema.SName(s"$fieldName${entityName}Eq")),
            EnumOperator.In -> Schema.derived[EnumInPredicate].title("in").name(Schema.SName(s"$fieldName${entityName}In")),
            EnumOperator.IsDefined -> Schema.derived[EnumIsDefinedPredicate].title("isDefined")
          )
        )
        .name(Schema.SName(name))

    /**
     * Example: {"operator":"in","values":["a","b"]} reads the operator as `In` and then parses
     * "values" as `Seq[E]`. An unknown operator, or a missing or unknown value, yields a
     * `JsError`.
     */
    private val predicateReads: Reads[EnumPredicate] = Reads[EnumPredicate](js =>
      (js \ "operator").validate[EnumOperator].flatMap {
        case EnumOperator.Ne        => js.validate[EnumNePredicate]
        case EnumOperator.Eq        => js.validate[EnumEqPredicate]
        case EnumOperator.In        => js.validate[EnumInPredicate]
        case EnumOperator.IsDefined => js.validate[EnumIsDefinedPredicate]
      }
    )
    /**
     * `FieldPredicate.reads` supplies the surrounding field structure, and `predicateReads` parses
     * the predicate inside it.
     */
    override def reads(implicit filterReads: Reads[Filter]): Reads[FieldPredicate[EnumPredicate]] = FieldPredicate.reads(predicateReads)
    /**
     * The match covers every subclass of the sealed trait, and each case uses its companion's
     * `Writes`.
     */
    private val predicateWrites: Writes[EnumPredicate] = Writes[EnumPredicate] {
      case p: EnumNePredicate        => EnumNePredicate.writes.writes(p)
      case p: EnumEqPredicate        => EnumEqPredicate.writes.writes(p)
      case p: EnumInPredicate        => EnumInPredicate.writes.writes(p)
      case p: EnumIsDefinedPredicate => EnumIsDefinedPredicate.writes.writes(p)
    }
    override def writes(implicit filterWrites: Writes[Filter]): Writes[FieldPredicate[EnumPredicate]] = FieldPredicate.writes(predicateWrites)
    override val isSortable: Boolean                                                                  = true
    /**
     * The mapping is wrapped in `optional`, which fits this variant being the one whose schema
     * offers isDefined.
     */
    override val mapping: Option[Mapping[_, _, _]]                                                    = Some(UMapping.enumeratum(enumeration).optional)
  }

  object MandatoryEnumPredicate extends FilterSchema[FieldPredicate[EnumPredicate]] {
    override val name: String = "MandatoryEnum" + enumeration.getClass.getSimpleName.stripSuffix("$")
    implicit private val eSchema: Schema[E] = Schema(SchemaType.SString[E]())
      .validate(Validator.enumeration(enumeration.values.toList).encode(_.entryName))
      .name(Schema.SName(name + "Values"))

    override def schema(entityName: String, fieldName: String): Schema[FieldPredicate[EnumPredicate]] =
      FieldPredicate.schema(
        entityName,
        fieldName,
        Schema
          .oneOfUsingField[EnumPredicate, EnumOperator](_.operator, _.entryName)(
            EnumOperator.Ne -> Schema.derived[EnumNePredicate].title("ne").name(Schema.SName(s"$fieldName${entityName}Ne")),
            EnumOperator.Eq -> Schema.derived[EnumEqPredicate].title("eq").name(Schema.SName(s"$fieldName${entityName}Eq")),
            EnumOperator.In -> Schema.derived[EnumInPredicate].title("in").name(Schema.SName(s"$fieldName${entityName}In"))
          )
          .name(Schema.SName(name))
      )

    /**
     * The reads are shared with `EnumPredicate`, so an isDefined predicate still parses here even
     * though this schema does not list it.
     */
    override def reads(implicit filterReads: Reads[Filter]): Reads[FieldPredicate[EnumPredicate]] = EnumPredicate.reads
    override def writes(implicit filterWrites: Writes[Filter]): Writes[FieldPredicate[EnumPredicate]] =
      EnumPredicate.writes
    override val isSortable: Boolean               = true
    override val mapping: Option[Mapping[_, _, _]] = Some(UMapping.enumeratum(enumeration))
  }

  /**
   * `operator` is the field that the schema's `oneOfUsingField` discriminator reads.
   */
  sealed trait EnumPredicate extends Predicate { val operator: EnumOperator }
  case class EnumNePredicate(operator: EnumOperator.Ne.type, value: E) extends EnumPredicate {
    override def p: P[_] = P.neq(value)
  }
  case class EnumEqPredicate(operator: EnumOperator.Eq.type, value: E) extends EnumPredicate {
    override def p: P[_] = P.eq(value)
  }
  case class EnumInPredicate(operator: EnumOperator.In.type, values: Seq[E]) extends EnumPredicate {
    /**
     * The values are spread as varargs, so an empty list gives a within predicate with no values.
     */
    override def p: P[_] = P.within(values.toArray: _*)
  }
  case class EnumIsDefinedPredicate(operator: EnumOperator.IsDefined.type) extends EnumPredicate with IsDefinedPredicate {
    override def p: P[_] = isDefinedP
  }

  object EnumNePredicate {
    /**
     * Only "value" is read; the operator is fixed to `Ne` because `predicateReads` has already
     * matched it.
     */
    implicit val reads: Reads[EnumNePredicate]   = (__ \ "value").read[E].map(EnumNePredicate(EnumOperator.Ne, _))
    /**
     * Writes both "operator" (as its entry name, via the `EnumOperator` format) and "value", so
     * the output reads back through `predicateReads`.
     */
    implicit val writes: Writes[EnumNePredicate] = Json.writes[EnumNePredicate]
  }

  object EnumEqPredicate {
    implicit val reads: Reads[EnumEqPredicate]   = (__ \ "value").read[E].map(EnumEqPredicate(EnumOperator.Eq, _))
    implicit val writes: Writes[EnumEqPredicate] = Json.writes[EnumEqPredicate]
  }

  object EnumInPredicate {
    implicit val reads: Reads[EnumInPredicate]   = (__ \ "values").read[Seq[E]].map(EnumInPredicate(EnumOperator.In, _))
    implicit val writes: Writes[EnumInPredicate] = Json.writes[EnumInPredicate]
  }

  object EnumIsDefinedPredicate {
    /**
     * Ignores its input and always succeeds; the operator has already been matched upstream.
     */
    implicit val reads: Reads[EnumIsDefinedPredicate] = Reads[EnumIsDefinedPredicate](_ => JsSuccess(EnumIsDefinedPredicate(EnumOperator.IsDefined)))
    implicit val writes: Writes[EnumIsDefinedPredicate] =
      // Emits only the operator, since this predicate carries no value.
      Writes[EnumIsDefinedPredicate](_ => Json.obj("operator" -> "isDefined"))
  }

}
