/*
 * Runs IndexQuery searches and aggregations against a real Elasticsearch through
 * ElasticsearchQueryContext, using the shared QueryFixture graph. Each test opens a read-only
 * transaction, builds a context from it and compares the returned vertices, totals or JSON
 * aggregation results with values derived from the fixture's four persons, one pet and 25 items.
 * Other tests cover translating raw Gremlin traversals into index requests and the failures raised
 * for non-indexed, unknown or scripted properties.
 */
package org.cyvetra.scalligraph.query

import org.apache.tinkerpop.gremlin.process.traversal.{Order, P}
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.controllers.endpoint.StringP
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.cyvetra.scalligraph.{EntityId, UnsupportedQuery}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import play.api.libs.json.{JsValue, Json}

import java.time.ZoneOffset
import java.util.Locale
import scala.concurrent.duration.DurationInt
import scala.concurrent.{Await, ExecutionContext}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Try}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class ElasticsearchQueryContextTest {
  val fixture = new QueryFixture
  import fixture._

  /**
   * Drops the JanusGraph, together with its index, after the last test.
   */
  @AfterAll def dropDatabase(): Unit = drop()

  /**
   * get throws if no context can be built for the graph, failing the calling test.
   */
  private def withContext[A](body: Graph => ElasticsearchQueryContext => A): A =
    db.roTransaction(graph => body(graph)(ElasticsearchQueryContext(graph).get))

  /**
   * Gives each hit as the first word of its name, or as toString for non-vertex results such as
   * transformed names, paired with the total count when one was asked for.
   */
  private def search(query: IndexQuery): Try[(Seq[String], Option[Long])] =
    withContext { implicit graph => context =>
      context.executeQuery(query, properties).map {
        case (traversal, total) =>
          traversal.raw.toList.asScala.toSeq.map {
            case v: Vertex => v.value[String]("name").split(' ').head
            case other     => other.toString
          } -> total
      }
    }

  private def found(filter: InputFilter, labels: String*): Set[String] =
    // With no labels given, only Person vertices are searched.
    search(IndexQuery(personType, if (labels.isEmpty) Seq("Person") else labels, _ => filter)).get._1.toSet

  @Test def executeQuerySelectsByLabelAndEachFilterKind(): Unit = {
    // Raw id values, used where a filter compares _id or keyword against plain strings.
    val id = ids.map { case (name, i) => name -> i.value }
    // Each row holds a filter, the labels to search and the expected first names. For example,
    // role user and age over 30 keeps Bob (40) and drops Carol (25); between 26 and 40 keeps only
    // Alice, since 40 is the excluded upper end. roleCode "ADMIN" is lowercased onto role admin,
    // and senior true becomes age >= 30.
    Seq[(InputFilter, Seq[String], String)](
      (YesNoFilter(true), Seq("Person", "Pet"), "Alice Bob Carol Dave Rex"),
      (YesNoFilter(true), Seq("Pet"), "Rex"),
      (YesNoFilter(false), Nil, ""),
      (AndFilter(on("role", P.eq("user")), on("age", P.gt(30L))), Nil, "Bob"),
      (OrFilter(Seq(on("role", P.eq("admin")), on("age", P.lt(30L)))), Nil, "Alice Carol"),
      (AndFilter(Seq(on("role", P.eq("user"))), isNegate = true), Nil, "Alice Dave"),
      (on("role", P.within("admin", "guest"), isNegate = true), Nil, "Bob Carol"),
      (IdFilter(ids("Alice")), Nil, "Alice"),
      (IdFilter(ids("Alice"), isNegate = true), Nil, "Bob Carol Dave"),
      (IdFilter(EntityId("unknown")), Nil, ""),
      (IsDefinedFilter(prop("age")), Nil, "Alice Bob Carol"),
      (IsDefinedFilter(prop("age"), isNegate = true), Nil, "Dave"),
      (IsDefinedFilter(prop("keyword"), isNegate = true), Nil, ""),
      (on("role", P.without("admin", "guest")), Nil, "Bob Carol"),
      (on("age", P.between(26L, 40L)), Nil, "Alice"),
      (on("age", P.outside(26L, 35L)), Nil, "Bob Carol"),
      (on("name", StringP.tokenLike("smi*")), Nil, "Carol"),
      (on("name", StringP.tokenLike("builder bob")), Nil, "Bob"),
      (on("name", StringP.like("*LIDDELL")), Nil, "Alice"),
      (on("name", P.eq("Dave Jones")), Nil, "Dave"),
      (on("keyword", P.eq("builder")), Nil, "Bob"),
      (on("keyword", P.eq("Lidd* alice")), Nil, "Alice"),
      (on("keyword", P.eq(s"~${id("Carol")}")), Nil, "Carol"),
      (on("roleCode", P.eq("ADMIN")), Nil, "Alice"),
      (on("senior", P.eq(true)), Nil, "Alice Bob"),
      (on("senior", P.eq(false)), Nil, "Carol"),
      (on("_id", P.within(id("Alice"), id("Dave"))), Nil, "Alice Dave"),
      (BasicFilter("age", P.gte(30L)), Nil, "Alice Bob"),
      (BasicFilter("_id", P.eq(id("Bob"))), Nil, "Bob"),
      (BasicFilter("_id", P.neq(id("Bob"))), Nil, "Alice Carol Dave"),
      (BasicExistenceFilter("age", isNegate = true), Nil, "Dave")
    ).foreach {
      case (filter, labels, expected) =>
        // An empty expected string splits into no names, i.e. an empty set.
        assertEquals(expected.split(' ').filter(_.nonEmpty).toSet, found(filter, labels: _*), filter.toString)
    }
  }

  @Test def executeQuerySortsPagesCountsAndTransforms(): Unit = {
    val names = (t: Traversal.Identity[Vertex]) => Traversal.identity(t.raw.values[String]("name"))
    // Names sorted descending are Dave, Carol, Bob, Alice; from 1 to 3 takes positions 1 and 2,
    // Carol and Bob, and the total still counts all 4 persons.
    val page  = IndexQuery(personType, Seq("Person"), sort = InputSort("name" -> Order.desc), from = Some(1), to = Some(3), withTotal = true, transform = names)
    assertEquals(Seq("Carol Smith", "Bob Builder") -> Some(4L), search(page).get)
    // A page past the end is empty but keeps the total.
    assertEquals(Nil -> Some(4L), search(page.copy(from = Some(10), to = Some(12))).get)
    // without a page, every hit comes back through the scroll API, in the order of the sort
    val all = IndexQuery(personType, Seq("Person"), sort = InputSort("role" -> Order.asc, "age" -> Order.desc))
    // Role ascending gives admin Alice, guest Dave, then the two users by age descending, Bob (40)
    // before Carol (25); no total, because withTotal was not set.
    assertEquals(Seq("Alice", "Dave", "Bob", "Carol") -> None, search(all).get)
    // All 25 item names come back, none repeated.
    assertEquals(25, search(IndexQuery(personType, Seq("Item"), transform = names)).get._1.distinct.size)
  }

  @Test def aggregationsAreComputedByElasticsearch(): Unit = withContext { implicit graph => context =>
    // Buckets by count descending, then key, keeping 2: user 2 with oldest 40, admin 1 with oldest
    // 30. Guest Dave falls into _other, and _total counts all 4.
    val roles = FieldAggregation("roles", "role", Seq("-_count", "_key"), Some(2), Seq(AggCount("count"), AggMax("oldest", "age")), withOther = true)
    // Monthly buckets within the bounds, empty ones included: January 2 (Alice, Bob), February 0,
    // March 2 (Carol, Dave), April 0.
    val months = TimeAggregation("months", "birth", Interval.Month(1, ZoneOffset.UTC), Some(date("2020-01-01")), Some(date("2020-04-01")), Seq(AggCount("count")))
    // weeks that start on Saturday
    val weeks = TimeAggregation("weeks", "birth", Interval.Week(1, ZoneOffset.UTC, Locale.forLanguageTag("ar-EG")), subAggs = Seq(AggCount("count")), filter = Some(on("birth", P.lt(date("2020-02-01")))))
    val aggregations = Seq(
      roles,
      FieldAggregation("names", "name", Seq("_key"), Some(1)),
      months,
      weeks,
      AggMin("min", "age"),
      AggMax("max", "age"),
      AggAvg("avg", "age"),
      AggSum("sum", "age"),
      AggCount("users", Some(on("role", P.eq("user"))))
    )
    val persons = IndexQuery(personType, Seq("Person"))
    val result  = context.executeQuery(persons, aggregations, properties).get.map { case (a, v) => a.name -> v }.toMap
    assertEquals(
      Json.arr(
        Json.obj("_key" -> "user", "count"   -> 2, "oldest" -> 40),
        Json.obj("_key" -> "admin", "count"  -> 1, "oldest" -> 30),
        Json.obj("_key" -> "_other", "count" -> 1),
        Json.obj("_key" -> "_total", "count" -> 4)
      ),
      result("roles")
    )
    assertEquals(Json.arr(Json.obj("_key" -> "Alice Liddell")), result("names"))
    assertEquals(
      Json.toJson(Seq("01" -> 2, "02" -> 0, "03" -> 2, "04" -> 0).map { case (m, c) => Json.obj("_key" -> date(s"2020-$m-01").getTime, "count" -> c) }),
      result("months")
    )
    // 2020-01-11 and 2020-01-18 are Saturdays; Alice (15th) and Bob (20th) fall in one week each,
    // and the filter drops the March births.
    assertEquals(Json.arr(Json.obj("_key" -> date("2020-01-11").getTime, "count" -> 1), Json.obj("_key" -> date("2020-01-18").getTime, "count" -> 1)), result("weeks"))
    // Only Alice, Bob and Carol have an age: 30 + 40 + 25 = 95, so min 25, max 40, avg 95/3, sum
    // 95; two persons have role user.
    assertEquals(Seq[JsValue](Json.toJson(25), Json.toJson(40), Json.toJson(95.0 / 3), Json.toJson(95), Json.toJson(2)), Seq("min", "max", "avg", "sum", "users").map(result))

    implicit val ec: ExecutionContext = ExecutionContext.global
    val async = Await.result(context.executeQueryAsync(persons, Seq(months), properties), 30.seconds)
    assertEquals(Seq(months -> result("months")), async)
    val users = IndexQuery(personType, filter = _ => on("role", P.eq("user")))
    // Each query carries its own aggregation; filtered to users, the roles buckets become user 2,
    // _other 0 and _total 2.
    val pairs = context.executeQuery(Seq(users -> roles, persons -> AggSum("sum", "age")), properties).get.map { case (a, v) => a.name -> v }
    val userRoles = Json.arr(Json.obj("_key" -> "user", "count" -> 2, "oldest" -> 40), Json.obj("_key" -> "_other", "count" -> 0), Json.obj("_key" -> "_total", "count" -> 2))
    assertEquals(Seq("roles" -> userRoles, "sum" -> Json.toJson(95)), pairs)
  }

  @Test def buildQueryTranslatesATraversalThatTheIndexAnswers(): Unit = withContext { graph => context =>
    val g     = graph.underlying.traversal()
    val query = context.directSearchBuilder.buildQuery(Traversal.identity(g.V().has("role", "user").has("age", P.gt(30L)))).get
    // Hit ids are JanusGraph vertex ids in their long encoding, decoded back to compare with the
    // fixture ids.
    val hits  = context.executeRequest(query.toJson) \ "hits" \ "hits" \\ "_id"
    assertEquals(Seq(ids("Bob")), hits.map(h => EntityId(org.janusgraph.util.encoding.LongEncoding.decode(h.as[String]))))
    // Building fails for a property outside the mixed index and for a traversal with a step the
    // index cannot answer, such as out().
    assertTrue(context.directSearchBuilder.buildQuery(Traversal.identity(g.V().has("nickname", "al"))).isFailure)
    assertTrue(context.directSearchBuilder.buildQuery(Traversal.identity(g.V().has("role", "user").out())).isFailure)
  }

  @Test def unusableQueriesFail(): Unit = {
    // Returns the failure of a search; failed.get throws if the search succeeded.
    def error(query: IndexQuery) = search(query).failed.get
    assertTrue(error(IndexQuery(personType, filter = _ => on("nickname", P.eq("al")))).getMessage.contains("non-indexed"))
    assertTrue(error(IndexQuery(personType, sort = InputSort("unknown" -> Order.asc))).getMessage.contains("doesn't exist"))
    // Elasticsearch 7.10 doesn't know runtime mappings, which a property with an index script needs
    val scripted = IndexQuery(personType, filter = _ => on("seniority", P.gt(30L)))
    assertTrue(error(scripted).isInstanceOf[UnsupportedQuery])
    assertTrue(error(scripted.copy(from = Some(0), to = Some(10))).isInstanceOf[UnsupportedQuery])
    // An aggregation over the scripted property fails the same way.
    val aggregation = withContext(implicit graph => _.executeQuery(IndexQuery(personType), Seq(AggMax("max", "seniority")), properties))
    assertTrue(aggregation match { case Failure(_: UnsupportedQuery) => true; case _ => false })
  }
}
