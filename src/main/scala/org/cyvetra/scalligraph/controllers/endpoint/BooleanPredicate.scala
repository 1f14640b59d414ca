/*
 * Defines the boolean filter operators (isTrue, isFalse, isDefined), one predicate case class per
 * operator that turns it into a Gremlin `P`, and two filter schemas that expose them. JSON input
 * is read by looking only at the nested "operator" value and building the matching case class.
 * JSON output writes it back the same way. `BooleanPredicate` serves optional boolean fields and
 * lists all three operators. `MandatoryBooleanPredicate` serves required fields: its API schema
 * lists only isTrue and isFalse, while its JSON reading and writing are taken from
 * `BooleanPredicate`.
 */
package org.cyvetra.scalligraph.controllers.endpoint

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.apache.tinkerpop.gremlin.process.traversal.P.{eq => pEq}
import org.cyvetra.scalligraph.models.{Mapping, UMapping}
import play.api.libs.json.{JsSuccess, Json, Reads, Writes}
import sttp.tapir.Schema
import sttp.tapir.generic.auto._

import scala.collection.immutable

sealed trait BooleanOperator extends EnumEntry

object BooleanOperator extends Enum[BooleanOperator] with PlayInsensitiveJsonEnum[BooleanOperator] with EnumSchema[BooleanOperator] {

  case object IsTrue extends BooleanOperator {

    /**
     * The entry name is the string used in JSON and in the API schema; `PlayInsensitiveJsonEnum`
     * matches it ignoring case, so "ISTRUE" reads as `IsTrue`.
     */
    override val entryName = "isTrue"
  }
  case object IsFalse extends BooleanOperator {
    override val entryName = "isFalse"
  }
  case object IsDefined extends BooleanOperator {
    override val entryName = "isDefined"
  }
  /**
   * `findValues` gathers the case objects above; a new operator must also get a case in
   * `predicateReads` and in the schemas.
   */
  override def values: immutable.IndexedSeq[BooleanOperator] = findValues

  implicit val schema: Schema[BooleanOperator] = Schema.derived
}

sealed trait BooleanPredicate extends Predicate {
  val operator: BooleanOperator
}

object BooleanPredicate extends FilterSchema[FieldPredicate[BooleanPredicate]] {
  override val name: String = "Boolean"
  // the "operator" field selects the predicate subtype
  val predicateSchema: Schema[BooleanPredicate] =
    Schema
      .oneOfUsingField[BooleanPredicate, BooleanOperator](_.operator, _.entryName)(
        BooleanOperator.IsTrue  -> Schema.derived[BooleanIsTruePredicate].title("isTrue"),
        BooleanOperator.IsFalse -> Schema.derived[BooleanIsFalsePredicate].title("isFalse"),
        BooleanOperator.IsDefined -> Schema.derived[BooleanIsDefinedPredicate].title("isDefined")
      )
      .name(Schema.SName("BooleanPredicate"))

  override def schema(entityName: String, fieldName: String): Schema[FieldPredicate[BooleanPredicate]] =
    FieldPredicate.schema[BooleanPredicate](entityName, fieldName)(predicateSchema)

  /**
   * An unknown or missing operator makes `validate` return a `JsError`, so `flatMap` never runs;
   * any other keys in the predicate object are ignored.
   */
  private val predicateReads: Reads[BooleanPredicate] = Reads { js =>
    (js \ "operator").validate[BooleanOperator].flatMap {
      case BooleanOperator.IsTrue    => JsSuccess(BooleanIsTruePredicate(BooleanOperator.IsTrue))
      case BooleanOperator.IsFalse   => JsSuccess(BooleanIsFalsePredicate(BooleanOperator.IsFalse))
      case BooleanOperator.IsDefined => JsSuccess(BooleanIsDefinedPredicate(BooleanOperator.IsDefined))
    }
  }

  override def reads(implicit filterReads: Reads[Filter]): Reads[FieldPredicate[BooleanPredicate]] =
    FieldPredicate.reads[BooleanPredicate](predicateReads)

  override def writes(implicit filterWrites: Writes[Filter]): Writes[FieldPredicate[BooleanPredicate]] =
    Writes { p =>
      // Only the operator is written, because none of the predicate subtypes carries any other
      // data.
      Json.obj(
        "operatorOrField" -> p.operatorOrField,
        "predicate"       -> Json.obj("operator" -> p.predicate.operator)
      )
    }
  override val isSortable: Boolean = true
  /**
   * The mapping is optional, so the field may be absent, which is the case `isDefined` tests.
   */
  override val mapping: Option[Mapping[_, _, _]] =
    Some(UMapping.boolean.optional)
}

object MandatoryBooleanPredicate extends FilterSchema[FieldPredicate[BooleanPredicate]] {
  override val name: String = "MandatoryBoolean"
  // the "operator" field selects the predicate subtype
  val predicateSchema: Schema[BooleanPredicate] =
    Schema
      .oneOfUsingField[BooleanPredicate, BooleanOperator](_.operator, _.entryName)(
        BooleanOperator.IsTrue  -> Schema.derived[BooleanIsTruePredicate].title("isTrue"),
        BooleanOperator.IsFalse -> Schema.derived[BooleanIsFalsePredicate].title("isFalse")
      )
      .name(Schema.SName("MandatoryBooleanPredicate"))

  override def schema(entityName: String, fieldName: String): Schema[FieldPredicate[BooleanPredicate]] =
    FieldPredicate.schema[BooleanPredicate](entityName, fieldName)(predicateSchema)

  /**
   * Shares the reader of `BooleanPredicate`, so parsing still follows all three operator cases.
   */
  override def reads(implicit filterReads: Reads[Filter]): Reads[FieldPredicate[BooleanPredicate]] =
    BooleanPredicate.reads

  override def writes(implicit filterWrites: Writes[Filter]): Writes[FieldPredicate[BooleanPredicate]] =
    BooleanPredicate.writes

  override val isSortable: Boolean               = true
  /**
   * A non-optional mapping, matching a schema that offers no isDefined test.
   */
  override val mapping: Option[Mapping[_, _, _]] = Some(UMapping.boolean)
}

/**
 * The singleton operator type lets each case class hold only its own operator, so the match in
 * `predicateReads` cannot pair them wrongly.
 */
case class BooleanIsTruePredicate(operator: BooleanOperator.IsTrue.type) extends BooleanPredicate {
  override def p: P[_] = pEq(true)
}

case class BooleanIsFalsePredicate(operator: BooleanOperator.IsFalse.type) extends BooleanPredicate {
  override def p: P[_] = pEq(false)
}

/**
 * `isDefinedP` comes from `IsDefinedPredicate`.
 */
case class BooleanIsDefinedPredicate(operator: BooleanOperator.IsDefined.type) extends BooleanPredicate with IsDefinedPredicate {
  override def p: P[_] = isDefinedP
}
