/*
 * Defines filters on double-valued fields: an operator enum, one case class per operator that
 * turns its operands into a TinkerPop `P`, and two `FilterSchema` objects that expose them.
 * Reading JSON first decodes the "operator" field, then hands the whole object to the matching
 * case class's `Reads`, which rebuilds it from "value", "from"/"to" or "values". Writing
 * dispatches on the runtime class to that class's `Writes`. The optional and mandatory schemas
 * share the same readers and writers and differ only in the documented operator list and the field
 * mapping.
 */
package org.cyvetra.scalligraph.controllers.endpoint

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.models.{Mapping, UMapping}
import play.api.libs.json._
import sttp.tapir.Schema

sealed trait DoubleOperator extends EnumEntry

/**
 * `findValues` collects the case objects below. `PlayInsensitiveJsonEnum` matches JSON strings
 * against `entryName` ignoring case, so "GT", "Gt" and "gt" all decode to `Gt`.
 */
object DoubleOperator extends Enum[DoubleOperator] with PlayInsensitiveJsonEnum[DoubleOperator] with EnumSchema[DoubleOperator] {
  override def values: IndexedSeq[DoubleOperator] = findValues

  /**
   * Each explicit `entryName` is the JSON spelling. It also serves as the discriminator value in
   * the schemas and as the schema titles, so renaming one means changing all three places.
   */
  case object Gt        extends DoubleOperator { override val entryName: String = "gt" }
  case object Lte       extends DoubleOperator { override val entryName: String = "lte" }
  case object Gte       extends DoubleOperator { override val entryName: String = "gte" }
  case object Ne        extends DoubleOperator { override val entryName: String = "ne" }
  case object Eq        extends DoubleOperator { override val entryName: String = "eq" }
  case object Between   extends DoubleOperator { override val entryName: String = "between" }
  case object In        extends DoubleOperator { override val entryName: String = "in" }
  case object IsDefined extends DoubleOperator { override val entryName: String = "isDefined" }

  implicit val schema: Schema[DoubleOperator] = Schema.derived
}

/**
 * `operator` is a singleton type in each subclass, which ties every case class to exactly one enum
 * value. The schema discriminator reads this field.
 */
sealed trait DoublePredicate extends Predicate {
  val operator: DoubleOperator
}

object DoublePredicate extends FilterSchema[FieldPredicate[DoublePredicate]] {
  import DoubleOperator._

  override val name: String = "Double"

  /**
   * The tapir schema is a tagged union keyed by the "operator" property, whose value is the
   * operator's `entryName`; it lists all eight operators.
   */
  val predicateSchema: Schema[DoublePredicate] = Schema
    .oneOfUsingField[DoublePredicate, DoubleOperator](_.operator, _.entryName)(
      Gt                -> Schema.derived[DoubleGtPredicate].title("gt"),
      Lte               -> Schema.derived[DoubleLtePredicate].title("lte"),
      Gte               -> Schema.derived[DoubleGtePredicate].title("gte"),
      Ne                -> Schema.derived[DoubleNePredicate].title("ne"),
      Eq                -> Schema.derived[DoubleEqPredicate].title("eq"),
      Between           -> Schema.derived[DoubleBetweenPredicate].title("between"),
      In                -> Schema.derived[DoubleInPredicate].title("in"),
      IsDefined         -> Schema.derived[DoubleIsDefinedPredicate].title("isDefined")
    )
    .name(Schema.SName("DoublePredicate"))

  // the concrete predicate is selected by the "operator" field
  private val predicateReads: Reads[DoublePredicate] = Reads[DoublePredicate](js =>
    (js \ "operator").validate[DoubleOperator].flatMap {
      // If "operator" is missing or unknown, `flatMap` stops here with that error. Otherwise the
      // per-class reader ignores the operator in the JSON and fixes it itself, e.g.
      // {"operator":"GT","value":3.5} becomes DoubleGtPredicate(Gt, 3.5).
      case Gt                => js.validate[DoubleGtPredicate]
      case Lte               => js.validate[DoubleLtePredicate]
      case Gte               => js.validate[DoubleGtePredicate]
      case Ne                => js.validate[DoubleNePredicate]
      case Eq                => js.validate[DoubleEqPredicate]
      case Between           => js.validate[DoubleBetweenPredicate]
      case In                => js.validate[DoubleInPredicate]
      case IsDefined         => js.validate[DoubleIsDefinedPredicate]
    }
  )

  /**
   * The cases cover all eight subclasses of the sealed trait. Each macro-generated writer emits
   * the operator through the enum's `entryName`, so DoubleGtPredicate(Gt, 3.5) writes
   * {"operator":"gt","value":3.5}.
   */
  private val predicateWrites: Writes[DoublePredicate] = Writes[DoublePredicate] {
    case p: DoubleGtPredicate          => DoubleGtPredicate.writes.writes(p)
    case p: DoubleLtePredicate         => DoubleLtePredicate.writes.writes(p)
    case p: DoubleGtePredicate         => DoubleGtePredicate.writes.writes(p)
    case p: DoubleNePredicate          => DoubleNePredicate.writes.writes(p)
    case p: DoubleEqPredicate          => DoubleEqPredicate.writes.writes(p)
    case p: DoubleBetweenPredicate     => DoubleBetweenPredicate.writes.writes(p)
    case p: DoubleInPredicate          => DoubleInPredicate.writes.writes(p)
    case p: DoubleIsDefinedPredicate   => DoubleIsDefinedPredicate.writes.writes(p)
  }

  /**
   * Passes the entity and field names through with the operator union so that
   * `FieldPredicate.schema` can build the per-field filter schema.
   */
  override def schema(entityName: String, fieldName: String): Schema[FieldPredicate[DoublePredicate]] =
    FieldPredicate.schema(entityName, fieldName, predicateSchema)
  override def reads(implicit filterReads: Reads[Filter]): Reads[FieldPredicate[DoublePredicate]]   = FieldPredicate.reads(predicateReads)
  override def writes(implicit filterWrites: Writes[Filter]): Writes[FieldPredicate[DoublePredicate]] =
    FieldPredicate.writes(predicateWrites)
  override val isSortable: Boolean                                                                    = true
  /**
   * Optional mapping, matching the presence of the `isDefined` operator for fields that may be
   * absent.
   */
  override val mapping: Option[Mapping[_, _, _]]                                                      = Some(UMapping.double.optional)
}

object MandatoryDoublePredicate extends FilterSchema[FieldPredicate[DoublePredicate]] {
  override val name: String = "MandatoryDouble"

  /**
   * Lists the same union without `isDefined`, so generated docs offer seven operators for a field
   * that is always present.
   */
  val predicateSchema: Schema[DoublePredicate] = Schema
    .oneOfUsingField[DoublePredicate, DoubleOperator](_.operator, _.entryName)(
      DoubleOperator.Gt      -> Schema.derived[DoubleGtPredicate].title("gt"),
      DoubleOperator.Lte     -> Schema.derived[DoubleLtePredicate].title("lte"),
      DoubleOperator.Gte     -> Schema.derived[DoubleGtePredicate].title("gte"),
      DoubleOperator.Ne      -> Schema.derived[DoubleNePredicate].title("ne"),
      DoubleOperator.Eq      -> Schema.derived[DoubleEqPredicate].title("eq"),
      DoubleOperator.Between -> Schema.derived[DoubleBetweenPredicate].title("between"),
      DoubleOperator.In      -> Schema.derived[DoubleInPredicate].title("in")
    )
    .name(Schema.SName("MandatoryDoublePredicate"))

  override def schema(entityName: String, fieldName: String): Schema[FieldPredicate[DoublePredicate]] =
    FieldPredicate.schema(entityName, fieldName, predicateSchema)
  /**
   * Reuses the optional schema's reader and writer, so decoding still accepts every operator,
   * including `isDefined`.
   */
  override def reads(implicit filterReads: Reads[Filter]): Reads[FieldPredicate[DoublePredicate]]   = DoublePredicate.reads
  override def writes(implicit filterWrites: Writes[Filter]): Writes[FieldPredicate[DoublePredicate]] =
    DoublePredicate.writes
  override val isSortable: Boolean = true
  /**
   * Non-optional mapping, unlike the `.optional` one in `DoublePredicate`.
   */
  override val mapping: Option[Mapping[_, _, _]] = Some(UMapping.double)
}

case class DoubleGtPredicate(operator: DoubleOperator.Gt.type, value: Double) extends DoublePredicate {
  override def p: P[_] = P.gt(value)
}

object DoubleGtPredicate {
  /**
   * Only "value" is read and must be a JSON number; a missing or non-numeric value yields a
   * `JsError` for that path.
   */
  implicit val reads: Reads[DoubleGtPredicate] = (__ \ "value").read[Double].map(DoubleGtPredicate(DoubleOperator.Gt, _))
  implicit val writes: Writes[DoubleGtPredicate] = Json.writes[DoubleGtPredicate]
}

case class DoubleLtePredicate(operator: DoubleOperator.Lte.type, value: Double) extends DoublePredicate {
  override def p: P[_] = P.lte(value)
}
object DoubleLtePredicate  {
  implicit val reads: Reads[DoubleLtePredicate] = (__ \ "value").read[Double].map(DoubleLtePredicate(DoubleOperator.Lte, _))
  implicit val writes: Writes[DoubleLtePredicate] = Json.writes[DoubleLtePredicate]
}

case class DoubleGtePredicate(operator: DoubleOperator.Gte.type, value: Double) extends DoublePredicate {
  override def p: P[_] = P.gte(value)
}
object DoubleGtePredicate  {
  implicit val reads: Reads[DoubleGtePredicate] = (__ \ "value").read[Double].map(DoubleGtePredicate(DoubleOperator.Gte, _))
  implicit val writes: Writes[DoubleGtePredicate] = Json.writes[DoubleGtePredicate]
}

case class DoubleNePredicate(operator: DoubleOperator.Ne.type, value: Double) extends DoublePredicate {
  override def p: P[_] = P.neq(value)
}
object DoubleNePredicate  {
  implicit val reads: Reads[DoubleNePredicate] = (__ \ "value").read[Double].map(DoubleNePredicate(DoubleOperator.Ne, _))
  implicit val writes: Writes[DoubleNePredicate] = Json.writes[DoubleNePredicate]
}

case class DoubleEqPredicate(operator: DoubleOperator.Eq.type, value: Double) extends DoublePredicate {
  override def p: P[_] = P.eq(value)
}
object DoubleEqPredicate  {
  implicit val reads: Reads[DoubleEqPredicate] = (__ \ "value").read[Double].map(DoubleEqPredicate(DoubleOperator.Eq, _))
  implicit val writes: Writes[DoubleEqPredicate] = Json.writes[DoubleEqPredicate]
}

/**
 * TinkerPop's `between` includes the lower bound and excludes the upper bound. From 1 to 5 matches
 * 1.0 and 4.9 but not 5.0; nothing checks that `from` is below `to`.
 */
case class DoubleBetweenPredicate(operator: DoubleOperator.Between.type, from: Double, to: Double) extends DoublePredicate {
  override def p: P[_] = P.between(from, to)
}
object DoubleBetweenPredicate  {
  /**
   * The for-comprehension chains the `Reads`, so both "from" and "to" must be numbers; a failure
   * on "from" is reported without reading "to".
   */
  implicit val reads: Reads[DoubleBetweenPredicate] = for {
    from <- (__ \ "from").read[Double]
    to   <- (__ \ "to").read[Double]
  } yield DoubleBetweenPredicate(DoubleOperator.Between, from, to)
  implicit val writes: Writes[DoubleBetweenPredicate] = Json.writes[DoubleBetweenPredicate]
}

case class DoubleInPredicate(operator: DoubleOperator.In.type, values: Seq[Double]) extends DoublePredicate {
  /**
   * The sequence is spread into `within`, so an empty "values" array produces a predicate that
   * matches no element.
   */
  override def p: P[_] = P.within(values: _*)
}
object DoubleInPredicate  {
  /**
   * Every element of the "values" array must be a number; a single non-numeric entry fails the
   * whole read.
   */
  implicit val reads: Reads[DoubleInPredicate] = (__ \ "values").read[Seq[Double]].map(DoubleInPredicate(DoubleOperator.In, _))
  implicit val writes: Writes[DoubleInPredicate] = Json.writes[DoubleInPredicate]
}

/**
 * Carries no operand. The traversal predicate comes from `isDefinedP`, which is provided by the
 * mixed-in `IsDefinedPredicate`.
 */
case class DoubleIsDefinedPredicate(operator: DoubleOperator.IsDefined.type) extends DoublePredicate with IsDefinedPredicate {
  override def p: P[_] = isDefinedP
}
object DoubleIsDefinedPredicate  {
  /**
   * `pure` accepts any JSON without looking at it; `predicateReads` has already validated the
   * operator before this reader is chosen.
   */
  implicit val reads: Reads[DoubleIsDefinedPredicate] = Reads.pure(DoubleIsDefinedPredicate(DoubleOperator.IsDefined))
  /**
   * Written by hand because there is no operand field. The literal must stay equal to
   * `IsDefined.entryName` so that reading the output back resolves to the same operator.
   */
  implicit val writes: Writes[DoubleIsDefinedPredicate] = Writes.apply(_ => Json.obj("operator" -> "isDefined"))
}
