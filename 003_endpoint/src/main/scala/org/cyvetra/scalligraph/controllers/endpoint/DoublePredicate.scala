/*
 * Filter predicates over double-valued fields: a JSON object keyed by an "operator" string is
 * parsed into one case class per operator, and each class turns its operands into a TinkerPop P
 * for a graph traversal. Parsing reads the operator first, then hands the whole object to that
 * operator's own Reads. Writing goes back through the per-class Writes. The entryName strings tie
 * the JSON, the tapir schema and the match arms together. DoublePredicate and
 * MandatoryDoublePredicate expose these codecs through FilterSchema, wrapped in FieldPredicate;
 * they differ in schema and in whether the mapped field is optional.
 */
package org.cyvetra.scalligraph.controllers.endpoint

import enumeratum.{Enum, EnumEntry, PlayInsensitiveJsonEnum}
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.models.{Mapping, UMapping}
import play.api.libs.json._

/**
 * Closed set of operators; each entryName is the string used in JSON and as the schema
 * discriminator value.
 */
sealed trait DoubleOperator extends EnumEntry

/**
 * PlayInsensitiveJsonEnum makes JSON reading ignore case, so "GTE" reads as Gte, while writing
 * always emits the entryName exactly as declared.
 */
object DoubleOperator extends Enum[DoubleOperator] with PlayInsensitiveJsonEnum[DoubleOperator] with EnumSchema[DoubleOperator] {
  case object Gt        extends DoubleOperator { override val entryName: String = "gt" }
  case object Lte       extends DoubleOperator { override val entryName: String = "lte" }
  case object Gte       extends DoubleOperator { override val entryName: String = "gte" }
  case object Ne        extends DoubleOperator { override val entryName: String = "ne" }
  case object Eq        extends DoubleOperator { override val entryName: String = "eq" }
  case object Between   extends DoubleOperator { override val entryName: String = "between" }
  case object In        extends DoubleOperator { override val entryName: String = "in" }
  case object IsDefined extends DoubleOperator { override val entryName: String = "isDefined" }

  /**
   * findValues gathers the case objects declared in this object, so a new operator is parsed as an
   * enum value once declared here, but the match arms and schema lists below must also cover it.
   */
  override def values: IndexedSeq[DoubleOperator] = findValues

  import sttp.tapir.generic.auto._
  import sttp.tapir.json.play._

  implicit val schema: sttp.tapir.Schema[DoubleOperator] = sttp.tapir.Schema.derived
}

/**
 * Every subtype holds its operator as a singleton-typed field, so a predicate can never carry an
 * operator that disagrees with its class.
 */
sealed trait DoublePredicate extends Predicate {
  val operator: DoubleOperator
}

object DoublePredicate extends FilterSchema[FieldPredicate[DoublePredicate]] {
  import sttp.tapir.generic.auto._
  import sttp.tapir.json.play._

  override val name: String = "Double"

  // Coproduct schema discriminated by the "operator" field
  val predicateSchema: sttp.tapir.Schema[DoublePredicate] =
    // Each branch is keyed by an operator and titled with its entryName, the same values
    // predicateReads dispatches on.
    sttp.tapir.Schema
      .oneOfUsingField[DoublePredicate, DoubleOperator](_.operator, _.entryName)(
        DoubleOperator.Gt        -> sttp.tapir.Schema.derived[DoubleGtPredicate].title("gt"),
        DoubleOperator.Lte       -> sttp.tapir.Schema.derived[DoubleLtePredicate].title("lte"),
        DoubleOperator.Gte       -> sttp.tapir.Schema.derived[DoubleGtePredicate].title("gte"),
        DoubleOperator.Ne        -> sttp.tapir.Schema.derived[DoubleNePredicate].title("ne"),
        DoubleOperator.Eq        -> sttp.tapir.Schema.derived[DoubleEqPredicate].title("eq"),
        DoubleOperator.Between   -> sttp.tapir.Schema.derived[DoubleBetweenPredicate].title("between"),
        DoubleOperator.In        -> sttp.tapir.Schema.derived[DoubleInPredicate].title("in"),
        DoubleOperator.IsDefined -> sttp.tapir.Schema.derived[DoubleIsDefinedPredicate].title("isDefined")
      )
      .name(sttp.tapir.Schema.SName("DoublePredicate"))

  /**
   * Binds predicateSchema as the implicit that FieldPredicate.schema resolves, so the per-field
   * filter schema uses this coproduct.
   */
  override def schema(entityName: String, fieldName: String): sttp.tapir.Schema[FieldPredicate[DoublePredicate]] = {
    implicit val p: sttp.tapir.Schema[DoublePredicate] = predicateSchema
    FieldPredicate.schema(entityName, fieldName)
  }

  /**
   * Decoding takes two steps. A missing or unknown operator fails with a JsError before any
   * operand is looked at. Otherwise the whole object goes to the matching class's Reads, which
   * fills in the operator itself and reads only the operands. Example:
   * {"operator":"between","from":1,"to":5} yields DoubleBetweenPredicate(Between, 1.0, 5.0).
   */
  private val predicateReads: Reads[DoublePredicate] = Reads[DoublePredicate] { js =>
    (js \ "operator")
      .validate[DoubleOperator]
      .flatMap {
        case DoubleOperator.Gt        => js.validate[DoubleGtPredicate]
        case DoubleOperator.Lte       => js.validate[DoubleLtePredicate]
        case DoubleOperator.Gte       => js.validate[DoubleGtePredicate]
        case DoubleOperator.Ne        => js.validate[DoubleNePredicate]
        case DoubleOperator.Eq        => js.validate[DoubleEqPredicate]
        case DoubleOperator.Between   => js.validate[DoubleBetweenPredicate]
        case DoubleOperator.In        => js.validate[DoubleInPredicate]
        case DoubleOperator.IsDefined => js.validate[DoubleIsDefinedPredicate]
      }
  }

  /**
   * Binds predicateReads as the implicit that FieldPredicate.reads resolves for the inner
   * predicate.
   */
  override def reads(implicit filterReads: Reads[Filter]): Reads[FieldPredicate[DoublePredicate]] = {
    implicit val pr: Reads[DoublePredicate] = predicateReads
    FieldPredicate.reads
  }

  /**
   * Dispatches on runtime class to the companion Writes. The macro-derived ones emit the operator
   * through DoubleOperator's JSON format alongside the operands, so output can be read back by
   * predicateReads.
   */
  private val predicateWrites: Writes[DoublePredicate] = Writes[DoublePredicate] {
    case g: DoubleGtPredicate        => DoubleGtPredicate.writes.writes(g)
    case l: DoubleLtePredicate       => DoubleLtePredicate.writes.writes(l)
    case g: DoubleGtePredicate       => DoubleGtePredicate.writes.writes(g)
    case n: DoubleNePredicate        => DoubleNePredicate.writes.writes(n)
    case e: DoubleEqPredicate        => DoubleEqPredicate.writes.writes(e)
    case b: DoubleBetweenPredicate   => DoubleBetweenPredicate.writes.writes(b)
    case i: DoubleInPredicate        => DoubleInPredicate.writes.writes(i)
    case i: DoubleIsDefinedPredicate => DoubleIsDefinedPredicate.writes.writes(i)
  }

  override def writes(implicit filterWrites: Writes[Filter]): Writes[FieldPredicate[DoublePredicate]] = {
    implicit val pw: Writes[DoublePredicate] = predicateWrites
    FieldPredicate.writes
  }

  /**
   * Double fields allow sorting; the mapping is the optional double mapping, so the field may be
   * absent on an entity.
   */
  override val isSortable: Boolean                  = true
  override val mapping: Option[Mapping[_, _, _]]    = Some(UMapping.double.optional)
}

/**
 * Variant for fields that must be present: the schema lists every operator except isDefined and
 * the mapping is non-optional double. Reads and writes reuse DoublePredicate's, so JSON handling
 * is identical for both.
 */
object MandatoryDoublePredicate extends FilterSchema[FieldPredicate[DoublePredicate]] {
  import sttp.tapir.generic.auto._
  import sttp.tapir.json.play._

  override val name: String = "MandatoryDouble"

  // Same as DoublePredicate without the isDefined operator
  val predicateSchema: sttp.tapir.Schema[DoublePredicate] =
    sttp.tapir.Schema
      .oneOfUsingField[DoublePredicate, DoubleOperator](_.operator, _.entryName)(
        DoubleOperator.Gt      -> sttp.tapir.Schema.derived[DoubleGtPredicate].title("gt"),
        DoubleOperator.Lte     -> sttp.tapir.Schema.derived[DoubleLtePredicate].title("lte"),
        DoubleOperator.Gte     -> sttp.tapir.Schema.derived[DoubleGtePredicate].title("gte"),
        DoubleOperator.Ne      -> sttp.tapir.Schema.derived[DoubleNePredicate].title("ne"),
        DoubleOperator.Eq      -> sttp.tapir.Schema.derived[DoubleEqPredicate].title("eq"),
        DoubleOperator.Between -> sttp.tapir.Schema.derived[DoubleBetweenPredicate].title("between"),
        DoubleOperator.In      -> sttp.tapir.Schema.derived[DoubleInPredicate].title("in")
      )
      .name(sttp.tapir.Schema.SName("MandatoryDoublePredicate"))

  override def schema(entityName: String, fieldName: String): sttp.tapir.Schema[FieldPredicate[DoublePredicate]] = {
    implicit val p: sttp.tapir.Schema[DoublePredicate] = predicateSchema
    FieldPredicate.schema(entityName, fieldName)
  }

  override def reads(implicit filterReads: Reads[Filter]): Reads[FieldPredicate[DoublePredicate]] = DoublePredicate.reads
  override def writes(implicit filterWrites: Writes[Filter]): Writes[FieldPredicate[DoublePredicate]] =
    DoublePredicate.writes
  override val isSortable: Boolean               = true
  override val mapping: Option[Mapping[_, _, _]] = Some(UMapping.double)
}

/**
 * Strictly greater than value. The reads here ignores the JSON "operator" key because
 * predicateReads has already checked it.
 */
case class DoubleGtPredicate(operator: DoubleOperator.Gt.type, value: Double) extends DoublePredicate {
  override def p: P[_] = P.gt(value)
}

object DoubleGtPredicate {
  implicit val reads: Reads[DoubleGtPredicate]   = (__ \ "value").read[Double].map(DoubleGtPredicate(DoubleOperator.Gt, _))
  implicit val writes: Writes[DoubleGtPredicate] = Json.writes[DoubleGtPredicate]
}

/**
 * Less than or equal to value, via P.lte.
 */
case class DoubleLtePredicate(operator: DoubleOperator.Lte.type, value: Double) extends DoublePredicate {
  override def p: P[_] = P.lte(value)
}

object DoubleLtePredicate {
  implicit val reads: Reads[DoubleLtePredicate]   = (__ \ "value").read[Double].map(DoubleLtePredicate(DoubleOperator.Lte, _))
  implicit val writes: Writes[DoubleLtePredicate] = Json.writes[DoubleLtePredicate]
}

case class DoubleGtePredicate(operator: DoubleOperator.Gte.type, value: Double) extends DoublePredicate {
  override def p: P[_] = P.gte(value)
}

object DoubleGtePredicate {
  implicit val reads: Reads[DoubleGtePredicate]   = (__ \ "value").read[Double].map(DoubleGtePredicate(DoubleOperator.Gte, _))
  implicit val writes: Writes[DoubleGtePredicate] = Json.writes[DoubleGtePredicate]

}

/**
 * Not equal to value, via P.neq.
 */
case class DoubleNePredicate(operator: DoubleOperator.Ne.type, value: Double) extends DoublePredicate {
  override def p: P[_] = P.neq(value)
}

object DoubleNePredicate {
  implicit val reads: Reads[DoubleNePredicate]   = (__ \ "value").read[Double].map(DoubleNePredicate(DoubleOperator.Ne, _))
  implicit val writes: Writes[DoubleNePredicate] = Json.writes[DoubleNePredicate]

}

case class DoubleEqPredicate(operator: DoubleOperator.Eq.type, value: Double) extends DoublePredicate {
  override def p: P[_] = P.eq(value)
}

object DoubleEqPredicate {
  implicit val reads: Reads[DoubleEqPredicate]   = (__ \ "value").read[Double].map(DoubleEqPredicate(DoubleOperator.Eq, _))
  implicit val writes: Writes[DoubleEqPredicate] = Json.writes[DoubleEqPredicate]
}

/**
 * TinkerPop's between includes from and excludes to, so from 1.0 to 2.0 matches 1.0 but not 2.0.
 */
case class DoubleBetweenPredicate(operator: DoubleOperator.Between.type, from: Double, to: Double) extends DoublePredicate {
  override def p: P[_] = P.between(from, to)
}

object DoubleBetweenPredicate {
  /**
   * Both bounds are required; a missing or non-numeric "from" or "to" fails the whole Reads.
   */
  implicit val reads: Reads[DoubleBetweenPredicate] = for {
    from <- (__ \ "from").read[Double]
    to   <- (__ \ "to").read[Double]
  } yield DoubleBetweenPredicate(DoubleOperator.Between, from, to)
  implicit val writes: Writes[DoubleBetweenPredicate] = Json.writes[DoubleBetweenPredicate]
}

/**
 * Matches a field equal to any listed element; P.within receives the sequence as varargs.
 */
case class DoubleInPredicate(operator: DoubleOperator.In.type, values: Seq[Double]) extends DoublePredicate {
  override def p: P[_] = P.within(values: _*)
}

object DoubleInPredicate {
  /**
   * Reads the plural key "values" as an array, unlike the single-operand operators, which read
   * "value".
   */
  implicit val reads: Reads[DoubleInPredicate]   = (__ \ "values").read[Seq[Double]].map(DoubleInPredicate(DoubleOperator.In, _))
  implicit val writes: Writes[DoubleInPredicate] = Json.writes[DoubleInPredicate]
}

/**
 * Carries no operands; its P comes from isDefinedP in IsDefinedPredicate.
 */
case class DoubleIsDefinedPredicate(operator: DoubleOperator.IsDefined.type) extends DoublePredicate with IsDefinedPredicate {
  override def p: P[_] = isDefinedP
}

object DoubleIsDefinedPredicate {
  /**
   * Reads.pure succeeds on any input and reads nothing, and writes emits only the operator, so the
   * pair round-trips as {"operator":"isDefined"}.
   */
  implicit val reads: Reads[DoubleIsDefinedPredicate]   = Reads.pure(DoubleIsDefinedPredicate(DoubleOperator.IsDefined))
  implicit val writes: Writes[DoubleIsDefinedPredicate] = Writes(_ => Json.obj("operator" -> "isDefined"))
}
