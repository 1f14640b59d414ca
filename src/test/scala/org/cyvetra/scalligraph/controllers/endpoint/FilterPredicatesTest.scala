/*
 * Reads field filters through the FilterSchema objects for booleans, strings, enums, longs and
 * doubles, writes each one back and checks that it gives the same JSON. It then tests the
 * resulting Gremlin predicate against values that must be accepted or rejected. The operators
 * helper digs the discriminator keys out of each Tapir schema, so the documented operators can be
 * compared with what reading accepts. Malformed predicate JSON must always come back as a JsError,
 * never as an exception.
 */
package org.cyvetra.scalligraph.controllers.endpoint

import enumeratum.{Enum, EnumEntry, PlayJsonEnum}
import org.apache.tinkerpop.gremlin.process.traversal.P
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.libs.json._
import sttp.tapir.{FieldName, Schema, SchemaType}

/**
 * Two-entry enum; PlayJsonEnum reads and writes it by entry name, so "Green" has no match.
 */
sealed trait Colour extends EnumEntry
object Colour extends Enum[Colour] with PlayJsonEnum[Colour] {
  case object Red  extends Colour
  case object Blue extends Colour
  override def values: IndexedSeq[Colour] = findValues
}
/**
 * Builds the enum predicate schemas for Colour; enumPredicates imports EnumPredicate and
 * MandatoryEnumPredicate from here.
 */
object ColourFilters extends OpenApiEnum[Colour](Colour)

class FilterPredicatesTest {
  /**
   * Implicit Filter formats kept in scope for the predicate schemas. Reading always errors and
   * writing gives JsNull, so only plain field filters can be tested here.
   */
  implicit val filterReads: Reads[Filter]   = Reads(_ => JsError("no nested filter"))
  implicit val filterWrites: Writes[Filter] = Writes(_ => JsNull)

  /**
   * Wraps a predicate in the field-filter envelope; every read and round-trip check uses the field
   * name "field".
   */
  private def filter(predicate: JsValue): JsObject = Json.obj("operatorOrField" -> "field", "predicate" -> predicate)

  /**
   * Reads the filter, checks that it is written back to the same JSON and gives its predicate.
   */
  private def read[T <: Predicate](schema: FilterSchema[FieldPredicate[T]], predicate: JsObject): P[Any] = {
    // get throws on a JsError, which fails the test instead of hiding a bad read.
    val fieldPredicate = schema.reads.reads(filter(predicate)).get
    assertEquals("field", fieldPredicate.operatorOrField)
    assertEquals(filter(predicate), schema.writes.writes(fieldPredicate))
    // Cast so check can feed the predicate values of any type.
    fieldPredicate.predicate.p.asInstanceOf[P[Any]]
  }

  private def check(p: P[Any], accepted: Seq[Any], rejected: Seq[Any]): Unit = {
    accepted.foreach(v => assertTrue(p.test(v), s"$p should accept $v"))
    rejected.foreach(v => assertFalse(p.test(v), s"$p should reject $v"))
  }

  /**
   * Returns the discriminator mapping keys of the predicate coproduct, i.e. the operator names the
   * schema documents; any other schema shape fails the test.
   */
  private def operators(schema: Schema[_]): Set[String] =
    schema.schemaType match {
      case SchemaType.SProduct(fields) =>
        val predicateField = fields.find(_.name == FieldName("predicate")).get
        predicateField.schema.schemaType match {
          case c: SchemaType.SCoproduct[_] => c.discriminator.get.mapping.keySet
          case other                       => fail(s"predicate schema is not a coproduct: $other")
        }
      case other => fail(s"filter schema is not a product: $other")
    }

  @Test def booleanPredicates(): Unit = {
    check(read(BooleanPredicate, Json.obj("operator" -> "isTrue")), Seq(true), Seq(false))
    check(read(MandatoryBooleanPredicate, Json.obj("operator" -> "isFalse")), Seq(false), Seq(true))
    // isDefined accepts false, a present value, and rejects only null, an absent one.
    check(read(BooleanPredicate, Json.obj("operator" -> "isDefined")), Seq(false), Seq(null))
    assertEquals(Set("isTrue", "isFalse", "isDefined"), operators(BooleanPredicate.schema("case", "flag")))
  }

  @Test def stringPredicates(): Unit = {
    check(read(StringPredicate, Json.obj("operator" -> "eq", "value" -> "abc")), Seq("abc"), Seq("abcd"))
    check(read(StringPredicate, Json.obj("operator" -> "ne", "value" -> "abc")), Seq("abd"), Seq("abc"))
    // like with "ab*" is a case-insensitive prefix match: "Abc" passes, while "cab" and null fail.
    check(read(StringPredicate, Json.obj("operator" -> "like", "value" -> "ab*")), Seq("Abc", "ab"), Seq("cab", null))
    // match needs every term to hit a token of the text, ignoring case: "quick" alone lacks "fo*"
    // and "fox" alone lacks "quick".
    check(read(StringPredicate, Json.obj("operator" -> "match", "value" -> "quick fo*")), Seq("The Quick brown fox"), Seq("quick", "fox"))
    check(read(MandatoryStringPredicate, Json.obj("operator" -> "in", "values" -> Seq("a", "b"))), Seq("a", "b"), Seq("c"))
    // Reading still accepts isDefined on a mandatory predicate, though its schema leaves that
    // operator out.
    check(read(MandatoryStringPredicate, Json.obj("operator" -> "isDefined")), Seq(""), Seq(null))
    val all = Set("ne", "eq", "like", "match", "in")
    // Only the optional variant documents isDefined on top of the shared operators.
    assertEquals(all + "isDefined", operators(StringPredicate.schema("case", "title")))
    assertEquals(all, operators(MandatoryStringPredicate.schema("case", "title")))
  }

  @Test def enumPredicates(): Unit = {
    import ColourFilters._
    check(read(EnumPredicate, Json.obj("operator" -> "eq", "value" -> "Red")), Seq(Colour.Red), Seq(Colour.Blue))
    check(read(EnumPredicate, Json.obj("operator" -> "ne", "value" -> "Red")), Seq(Colour.Blue), Seq(Colour.Red))
    check(read(MandatoryEnumPredicate, Json.obj("operator" -> "in", "values" -> Seq("Red", "Blue"))), Seq(Colour.Red, Colour.Blue), Nil)
    check(read(EnumPredicate, Json.obj("operator" -> "isDefined")), Seq(Colour.Red), Seq(null))
    // A value that is no Colour entry makes the whole filter read fail.
    assertTrue(EnumPredicate.reads.reads(filter(Json.obj("operator" -> "eq", "value" -> "Green"))).isError)
    // The schema name is "Enum" followed by the enum's entry type name.
    assertEquals("EnumColour", EnumPredicate.name)
    assertEquals(Set("ne", "eq", "in", "isDefined"), operators(EnumPredicate.schema("case", "colour")))
    assertEquals(Set("ne", "eq", "in"), operators(MandatoryEnumPredicate.schema("case", "colour")))
  }

  @Test def longPredicates(): Unit = {
    check(read(LongPredicate, Json.obj("operator" -> "gt", "value" -> 5)), Seq(6L), Seq(5L))
    check(read(LongPredicate, Json.obj("operator" -> "gte", "value" -> 5)), Seq(5L), Seq(4L))
    check(read(LongPredicate, Json.obj("operator" -> "lte", "value" -> 5)), Seq(5L), Seq(6L))
    check(read(LongPredicate, Json.obj("operator" -> "eq", "value" -> 5)), Seq(5L), Seq(6L))
    check(read(LongPredicate, Json.obj("operator" -> "ne", "value" -> 5)), Seq(6L), Seq(5L))
    // between is half-open: from 1 to 5 keeps 1 and 4 but drops 5 and 0.
    check(read(MandatoryLongPredicate, Json.obj("operator" -> "between", "from" -> 1, "to" -> 5)), Seq(1L, 4L), Seq(5L, 0L))
    // JSON integers become Long values, so the predicate matches 1L and 3L.
    check(read(MandatoryLongPredicate, Json.obj("operator" -> "in", "values" -> Seq(1, 3))), Seq(1L, 3L), Seq(2L))
    check(read(LongPredicate, Json.obj("operator" -> "isDefined")), Seq(0L), Seq(null))
    val all = Set("gt", "lte", "gte", "ne", "eq", "between", "in")
    assertEquals(all + "isDefined", operators(LongPredicate.schema("case", "size")))
    assertEquals(all, operators(MandatoryLongPredicate.schema("case", "size")))
  }

  @Test def doublePredicates(): Unit = {
    check(read(DoublePredicate, Json.obj("operator" -> "gt", "value" -> 1.5)), Seq(1.6), Seq(1.5))
    check(read(DoublePredicate, Json.obj("operator" -> "lte", "value" -> 1.5)), Seq(1.5), Seq(1.6))
    // The same half-open rule for doubles: 1.0 is kept and 2.0 is dropped.
    check(read(MandatoryDoublePredicate, Json.obj("operator" -> "between", "from" -> 1.0, "to" -> 2.0)), Seq(1.0, 1.9), Seq(2.0))
    check(read(MandatoryDoublePredicate, Json.obj("operator" -> "in", "values" -> Seq(1.5))), Seq(1.5), Seq(2.5))
    check(read(DoublePredicate, Json.obj("operator" -> "isDefined")), Seq(0.0), Seq(null))
    val all = Set("gt", "lte", "gte", "ne", "eq", "between", "in")
    assertEquals(all + "isDefined", operators(DoublePredicate.schema("case", "score")))
    assertEquals(all, operators(MandatoryDoublePredicate.schema("case", "score")))
  }

  @Test def badFiltersAreJsonErrors(): Unit = {
    // Unknown operator, missing value, missing upper bound, non-numeric value and missing
    // operator, in that order.
    val bad = Seq(
      BooleanPredicate.reads  -> Json.obj("operator" -> "isMaybe"),
      StringPredicate.reads   -> Json.obj("operator" -> "eq"),
      LongPredicate.reads     -> Json.obj("operator" -> "between", "from" -> 1),
      DoublePredicate.reads   -> Json.obj("operator" -> "gt", "value" -> "high"),
      ColourFilters.EnumPredicate.reads -> Json.obj("value" -> "Red")
    )
    bad.foreach { case (reads, predicate) => assertTrue(reads.reads(filter(predicate)).isError, predicate.toString) }
    // A filter without operatorOrField is rejected even when its predicate is valid.
    assertTrue(StringPredicate.reads.reads(Json.obj("predicate" -> Json.obj("operator" -> "isDefined"))).isError)
  }
}
