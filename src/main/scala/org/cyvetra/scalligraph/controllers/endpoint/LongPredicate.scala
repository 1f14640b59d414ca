/*
 * Filters on long-valued fields: an operator enumeration, one case class per operator that turns
 * its operands into a Gremlin `P`, and two `FilterSchema` objects that expose them to the endpoint
 * layer. When JSON is read, `predicateReads` first decodes "operator" and then hands the whole
 * object to the reader of the matching case class. When JSON is written, `predicateWrites` picks
 * the writer by runtime class. For API docs, each schema object builds a tapir coproduct keyed on
 * the "operator" discriminator. `MandatoryLongPredicate` reuses `LongPredicate`'s reads and
 * writes, but its schema omits `isDefined` and its mapping is the non-optional long.
 */
package org.cyvetra.scalligraph.controllers.endpoint

import enumeratum._
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.models.{Mapping, UMapping}
import play.api.libs.functional.syntax._
import play.api.libs.json._
import sttp.tapir.Schema.SName
import sttp.tapir.{Schema, SchemaType}

import scala.collection.immutable

sealed trait LongOperator extends EnumEntry

/**
 * Each `entryName` is the exact string that appears as "operator" in JSON and as the discriminator
 * key in the schema. The per-singleton `Schema[X.type]` implicits are what `Schema.derived` needs
 * to build the `operator` field of each case class below, because that field is typed as the
 * singleton.
 */
object LongOperator extends Enum[LongOperator] with PlayInsensitiveJsonEnum[LongOperator] with EnumSchema[LongOperator] {
  case object Gt        extends LongOperator { override val entryName: String = "gt" }
  case object Lte       extends LongOperator { override val entryName: String = "lte" }
  case object Gte       extends LongOperator { override val entryName: String = "gte" }
  case object Ne        extends LongOperator { override val entryName: String = "ne" }
  case object Eq        extends LongOperator { override val entryName: String = "eq" }
  case object Between   extends LongOperator { override val entryName: String = "between" }
  case object In        extends LongOperator { override val entryName: String = "in" }
  case object IsDefined extends LongOperator { override val entryName: String = "isDefined" }

  /**
   * `findValues` collects the case objects declared above, in declaration order.
   */
  override def values: immutable.IndexedSeq[LongOperator] = findValues
  implicit val schema: Schema[LongOperator]               = Schema.derived

  implicit val GtSchema: Schema[Gt.type]               = StringValidators.constantStringSchema(Gt)
  implicit val LteSchema: Schema[Lte.type]             = StringValidators.constantStringSchema(Lte)
  implicit val GteSchema: Schema[Gte.type]             = StringValidators.constantStringSchema(Gte)
  implicit val NeSchema: Schema[Ne.type]               = StringValidators.constantStringSchema(Ne)
  implicit val EqSchema: Schema[Eq.type]               = StringValidators.constantStringSchema(Eq)
  implicit val BetweenSchema: Schema[Between.type]     = StringValidators.constantStringSchema(Between)
  implicit val InSchema: Schema[In.type]               = StringValidators.constantStringSchema(In)
  implicit val IsDefinedSchema: Schema[IsDefined.type] = StringValidators.constantStringSchema(IsDefined)
}

sealed trait LongPredicate extends Predicate {
  val operator: LongOperator
}

object LongPredicate extends FilterSchema[FieldPredicate[LongPredicate]] {
  override val name: String = "Long"
  import LongOperator._
  /**
   * Builds a tapir coproduct of the eight case-class schemas with an explicit "operator"
   * discriminator. Each subtype keeps its derived name, and its title is set to the operator
   * string.
   */
  val predicateSchema: Schema[LongPredicate] = {
    val mappingAsList: List[(LongOperator, Schema[_ <: LongPredicate])] = List(
      Gt        -> Schema.derived[LongGtPredicate].title("gt"),
      Lte       -> Schema.derived[LongLtePredicate].title("lte"),
      Gte       -> Schema.derived[LongGtePredicate].title("gte"),
      Ne        -> Schema.derived[LongNePredicate].title("ne"),
      Eq        -> Schema.derived[LongEqPredicate].title("eq"),
      Between   -> Schema.derived[LongBetweenPredicate].title("between"),
      In        -> Schema.derived[LongInPredicate].title("in"),
      IsDefined -> Schema.derived[LongIsDefinedPredicate].title("isDefined")
    )
    // Used by the coproduct's value-to-subtype function to find a predicate's schema from its
    // `operator`.
    val mappingAsMap = mappingAsList.toMap
    val discriminatorName: sttp.tapir.FieldName =
      sttp.tapir.FieldName("operator", sttp.tapir.generic.Configuration.default.toEncodedName("operator"))
    // only named subtype schemas get a discriminator reference
    val discriminatorMapping = mappingAsMap.toList.flatMap {
      // For example, `Gt` maps to "gt" -> an `SRef` to `LongGtPredicate`'s derived schema name.
      case (k, schema) => schema.name.map(fname => k.entryName -> SchemaType.SRef[Predicate](fname))
    }.toMap
    val subtypes: List[Schema[_ <: LongPredicate]] = mappingAsList.map(_._2)
    val sname                                      = SName("org.cyvetra.scalligraph.controllers.endpoint.LongPredicate", Nil)
    // The subtype lookup casts the existential `Schema[_ <: LongPredicate]` back to
    // `Schema[LongPredicate]` so that `SchemaWithValue` can pair it with the value. The trailing
    // `.name` replaces `sname` with the short name "LongPredicate".
    Schema(
      schemaType = SchemaType.SCoproduct(subtypes, None)((e: LongPredicate) => mappingAsMap.get(e.operator).map(s => SchemaType.SchemaWithValue(s.asInstanceOf[Schema[LongPredicate]], e))).addDiscriminatorField(discriminatorName, LongOperator.schema, discriminatorMapping),
      name = Some(sname)
    ).name(SName("LongPredicate"))
  }
  /**
   * Wraps the operator-level schema in the per-field envelope that `FieldPredicate.schema` builds
   * for the given entity and field.
   */
  override def schema(entityName: String, fieldName: String): Schema[FieldPredicate[LongPredicate]] =
    FieldPredicate.schema(entityName, fieldName, predicateSchema)

  /**
   * The operator is validated before anything else. A missing or unrecognised "operator" fails
   * here with the enum's JsError, and no case-class reader runs. Each case-class reader then
   * ignores "operator" and supplies its own singleton. For example,
   * {"operator":"between","from":1,"to":5} becomes `LongBetweenPredicate(Between, 1, 5)`.
   */
  private val predicateReads: Reads[LongPredicate] = Reads { js =>
    (js \ "operator")
      .validate[LongOperator]
      .flatMap {
        case Gt        => js.validate[LongGtPredicate](LongGtPredicate.reads)
        case Lte       => js.validate[LongLtePredicate](LongLtePredicate.reads)
        case Gte       => js.validate[LongGtePredicate](LongGtePredicate.reads)
        case Ne        => js.validate[LongNePredicate](LongNePredicate.reads)
        case Eq        => js.validate[LongEqPredicate](LongEqPredicate.reads)
        case Between   => js.validate[LongBetweenPredicate](LongBetweenPredicate.reads)
        case In        => js.validate[LongInPredicate](LongInPredicate.reads)
        case IsDefined => js.validate[LongIsDefinedPredicate](LongIsDefinedPredicate.reads)
      }
  }
  override def reads(implicit filterReads: Reads[Filter]): Reads[FieldPredicate[LongPredicate]] =
    FieldPredicate.reads(predicateReads)

  /**
   * Dispatches on the concrete class. Because `LongPredicate` is sealed, a new subtype that is not
   * added here makes the match non-exhaustive.
   */
  private val predicateWrites: Writes[LongPredicate] = Writes {
    case fp: LongGtPredicate        => LongGtPredicate.writes.writes(fp)
    case fp: LongLtePredicate       => LongLtePredicate.writes.writes(fp)
    case fp: LongGtePredicate       => LongGtePredicate.writes.writes(fp)
    case fp: LongNePredicate        => LongNePredicate.writes.writes(fp)
    case fp: LongEqPredicate        => LongEqPredicate.writes.writes(fp)
    case fp: LongBetweenPredicate   => LongBetweenPredicate.writes.writes(fp)
    case fp: LongInPredicate        => LongInPredicate.writes.writes(fp)
    case fp: LongIsDefinedPredicate => LongIsDefinedPredicate.writes.writes(fp)
  }
  override def writes(implicit filterWrites: Writes[Filter]): Writes[FieldPredicate[LongPredicate]] = FieldPredicate.writes(predicateWrites)
  override val isSortable: Boolean                                                                  = true
  /**
   * The optional long mapping lets this filter apply to fields that may be absent, which is what
   * `isDefined` tests.
   */
  override val mapping: Option[Mapping[_, _, _]]                                                    = Some(UMapping.long.optional)
}

/**
 * Same operator set as `LongPredicate` minus `isDefined`, for fields that are always present. Only
 * the schema and mapping differ, since reads and writes delegate to `LongPredicate`.
 */
object MandatoryLongPredicate extends FilterSchema[FieldPredicate[LongPredicate]] {
  override val name: String = "MandatoryLong"
  import LongOperator._
  val predicateSchema: Schema[LongPredicate] = {
    val mappingAsList: List[(LongOperator, Schema[_ <: LongPredicate])] = List(
      Gt      -> Schema.derived[LongGtPredicate].title("gt"),
      Lte     -> Schema.derived[LongLtePredicate].title("lte"),
      Gte     -> Schema.derived[LongGtePredicate].title("gte"),
      Ne      -> Schema.derived[LongNePredicate].title("ne"),
      Eq      -> Schema.derived[LongEqPredicate].title("eq"),
      Between -> Schema.derived[LongBetweenPredicate].title("between"),
      In      -> Schema.derived[LongInPredicate].title("in")
    )
    val mappingAsMap = mappingAsList.toMap
    val discriminatorName: sttp.tapir.FieldName =
      sttp.tapir.FieldName("operator", sttp.tapir.generic.Configuration.default.toEncodedName("operator"))
    // only named subtype schemas get a discriminator reference
    val discriminatorMapping = mappingAsMap.toList.flatMap {
      case (k, schema) => schema.name.map(fname => k.entryName -> SchemaType.SRef[Predicate](fname))
    }.toMap
    val subtypes: List[Schema[_ <: LongPredicate]] = mappingAsList.map(_._2)
    val sname                                      = SName("org.cyvetra.scalligraph.controllers.endpoint.LongPredicate", Nil)
    // Same coproduct construction as in `LongPredicate`, renamed to "MandatoryLongPredicate" so
    // the two schemas stay distinct in generated docs.
    Schema(
      schemaType = SchemaType.SCoproduct(subtypes, None)((e: LongPredicate) => mappingAsMap.get(e.operator).map(s => SchemaType.SchemaWithValue(s.asInstanceOf[Schema[LongPredicate]], e))).addDiscriminatorField(discriminatorName, LongOperator.schema, discriminatorMapping),
      name = Some(sname)
    ).name(SName("MandatoryLongPredicate"))
  }
  override def schema(entityName: String, fieldName: String): Schema[FieldPredicate[LongPredicate]] =
    FieldPredicate.schema(entityName, fieldName, predicateSchema)
  /**
   * Decoding is exactly `LongPredicate`'s, so the operators it accepts are the ones listed in
   * `predicateReads`.
   */
  override def reads(implicit filterReads: Reads[Filter]): Reads[FieldPredicate[LongPredicate]]  = LongPredicate.reads
  override def writes(implicit filterWrites: Writes[Filter]): Writes[FieldPredicate[LongPredicate]] = LongPredicate.writes
  override val isSortable: Boolean                                                                  = true
  /**
   * A non-optional long mapping, unlike `LongPredicate`'s `UMapping.long.optional`.
   */
  override val mapping: Option[Mapping[_, _, _]]                                                    = Some(UMapping.long)
}

case class LongGtPredicate(operator: LongOperator.Gt.type, value: Long) extends LongPredicate {
  /**
   * Strict comparison: a value of 10 does not match `gt` 10.
   */
  override def p: P[_] = P.gt(value)
}

object LongGtPredicate {
  /**
   * Only "value" is read, because `predicateReads` has already checked "operator".
   */
  implicit val reads: Reads[LongGtPredicate] = (__ \ "value")
    .read[Long]
    .map(LongGtPredicate(LongOperator.Gt, _))
  /**
   * Writes both fields, so the output can be read back; for example, `LongGtPredicate(Gt, 10)`
   * becomes {"operator":"gt","value":10}.
   */
  implicit val writes: Writes[LongGtPredicate] = (
    (__ \ "operator").write[LongOperator.Gt.type] and
      (__ \ "value").write[Long]
  )(unlift(LongGtPredicate.unapply))
}

case class LongLtePredicate(operator: LongOperator.Lte.type, value: Long) extends LongPredicate {
  /**
   * Inclusive: a value of 10 matches `lte` 10.
   */
  override def p: P[_] = P.lte(value)
}

object LongLtePredicate {
  implicit val reads: Reads[LongLtePredicate] = (__ \ "value")
    .read[Long]
    .map(LongLtePredicate(LongOperator.Lte, _))
  implicit val writes: Writes[LongLtePredicate] = (
    (__ \ "operator").write[LongOperator.Lte.type] and
      (__ \ "value").write[Long]
  )(unlift(LongLtePredicate.unapply))
}

case class LongGtePredicate(operator: LongOperator.Gte.type, value: Long) extends LongPredicate {
  /**
   * Inclusive: a value of 10 matches `gte` 10.
   */
  override def p: P[_] = P.gte(value)
}

object LongGtePredicate {
  implicit val reads: Reads[LongGtePredicate] = (__ \ "value")
    .read[Long]
    .map(LongGtePredicate(LongOperator.Gte, _))
  implicit val writes: Writes[LongGtePredicate] = (
    (__ \ "operator").write[LongOperator.Gte.type] and
      (__ \ "value").write[Long]
  )(unlift(LongGtePredicate.unapply))
}

case class LongNePredicate(operator: LongOperator.Ne.type, value: Long) extends LongPredicate {
  /**
   * `P.neq` is Gremlin's not-equal predicate.
   */
  override def p: P[_] = P.neq(value)
}

object LongNePredicate {
  implicit val reads: Reads[LongNePredicate] = (__ \ "value")
    .read[Long]
    .map(LongNePredicate(LongOperator.Ne, _))
  implicit val writes: Writes[LongNePredicate] = (
    (__ \ "operator").write[LongOperator.Ne.type] and
      (__ \ "value").write[Long]
  )(unlift(LongNePredicate.unapply))
}

case class LongEqPredicate(operator: LongOperator.Eq.type, value: Long) extends LongPredicate {
  /**
   * `P.eq` is Gremlin's equality predicate.
   */
  override def p: P[_] = P.eq(value)
}

object LongEqPredicate {
  implicit val reads: Reads[LongEqPredicate] = (__ \ "value")
    .read[Long]
    .map(LongEqPredicate(LongOperator.Eq, _))
  implicit val writes: Writes[LongEqPredicate] = (
    (__ \ "operator").write[LongOperator.Eq.type] and
      (__ \ "value").write[Long]
  )(unlift(LongEqPredicate.unapply))
}

case class LongBetweenPredicate(operator: LongOperator.Between.type, from: Long, to: Long) extends LongPredicate {
  /**
   * Gremlin's `between` includes the lower bound and excludes the upper one, so from 1 to 5
   * matches 1, 2, 3 and 4 but not 5.
   */
  override def p: P[_] = P.between(from, to)
}

object LongBetweenPredicate {
  /**
   * Both "from" and "to" must be present longs. Because the reads are chained with `flatMap`, a
   * failure on "from" stops before "to" is checked, so only the first error is reported.
   */
  implicit val reads: Reads[LongBetweenPredicate] = for {
    from <- (__ \ "from").read[Long]
    to   <- (__ \ "to").read[Long]
  } yield LongBetweenPredicate(LongOperator.Between, from, to)
  implicit val writes: Writes[LongBetweenPredicate] = (
    (__ \ "operator").write[LongOperator.Between.type] and
      (__ \ "from").write[Long] and
      (__ \ "to").write[Long]
  )(unlift(LongBetweenPredicate.unapply))
}

case class LongInPredicate(operator: LongOperator.In.type, values: Seq[Long]) extends LongPredicate {
  /**
   * Matches when the property equals any of the listed values; the sequence is spread into
   * Gremlin's varargs `within`.
   */
  override def p: P[_] = P.within(values: _*)
}

object LongInPredicate {
  /**
   * Reads a JSON array under "values". A single non-integer element fails the whole read.
   */
  implicit val reads: Reads[LongInPredicate] = (__ \ "values")
    .read[Seq[Long]]
    .map(LongInPredicate(LongOperator.In, _))
  implicit val writes: Writes[LongInPredicate] = (
    (__ \ "operator").write[LongOperator.In.type] and
      (__ \ "values").write[Seq[Long]]
  )(unlift(LongInPredicate.unapply))
}

/**
 * Takes no operands, and `p` delegates to `isDefinedP` from the mixed-in trait.
 */
case class LongIsDefinedPredicate(operator: LongOperator.IsDefined.type) extends LongPredicate with IsDefinedPredicate {
  override def p: P[_] = isDefinedP
}

object LongIsDefinedPredicate {
  /**
   * `Reads.pure` never inspects the JSON and always succeeds, so any extra fields are ignored.
   */
  implicit val reads: Reads[LongIsDefinedPredicate]    = Reads.pure(LongIsDefinedPredicate(LongOperator.IsDefined))
  /**
   * Emits only the operator, written literally as "isDefined" to match the enum's `entryName`.
   */
  implicit val writes: Writes[LongIsDefinedPredicate] = Writes(_ => JsObject(Seq("operator" -> JsString("isDefined"))))
}
