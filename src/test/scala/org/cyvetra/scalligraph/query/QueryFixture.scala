/*
 * Sets up a JanusGraph on in-memory storage with a mixed index in Elasticsearch, declares its
 * property keys, loads the test vertices and records their ids by first name. It then describes
 * the queryable properties of Person, as PublicProperties, which map each public name to stored
 * fields, computed filters or an index script. The schema is committed before any vertex is
 * written. Tests import this object's members and call drop when done.
 */
package org.cyvetra.scalligraph.query

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.auth.{AuthContext, AuthContextImpl}
import org.cyvetra.scalligraph.controllers.PropertyPath
import org.cyvetra.scalligraph.janus.JanusDatabase
import org.cyvetra.scalligraph.models.{IndexType, Mapping, UMapping}
import org.cyvetra.scalligraph.{EntityId, EntityName}
import org.janusgraph.core.JanusGraphFactory
import org.janusgraph.core.schema.{Mapping => JanusMapping}
import play.api.Configuration

import java.time.Instant
import java.util.Date
import scala.reflect.runtime.universe.{typeOf, Type}

/**
 * Marker type only: its type symbol owns every public property defined below.
 */
trait Person

/**
  * A JanusGraph database whose mixed index `global` lives in the Elasticsearch at the address of the
  * system property or environment variable `elasticsearch.address` / `ELASTICSEARCH_ADDRESS`
  * (127.0.0.1:9201 by default), with four persons, a pet and 25 items.
  */
class QueryFixture {
  /**
   * The address must split into exactly host and port; anything else throws a MatchError when the
   * fixture is built.
   */
  private val Array(host, port) = sys.props
    .get("elasticsearch.address")
    .orElse(sys.env.get("ELASTICSEARCH_ADDRESS"))
    .getOrElse("127.0.0.1:9201")
    .split(':')

  /**
   * nanoTime gives each fixture its own Elasticsearch index, and bulk-refresh makes writes
   * searchable right after commit.
   */
  val db = new JanusDatabase(
    Configuration(
      "db.janusgraph.storage.backend"                          -> "inmemory",
      "db.janusgraph.index.search.backend"                     -> "elasticsearch",
      "db.janusgraph.index.search.hostname"                    -> host,
      "db.janusgraph.index.search.port"                        -> port.toInt,
      "db.janusgraph.index.search.index-name"                  -> s"querytest${System.nanoTime}",
      "db.janusgraph.index.search.elasticsearch.bulk-refresh" -> "true"
    )
  )

  private val mgmt  = db.janusGraph.openManagement()
  private val index = mgmt.buildIndex("global", classOf[Vertex])
  // age and birth get no mapping parameter, so they keep the index's default mapping for their
  // type.
  Seq[(String, Class[_], Option[JanusMapping])](
    ("_label", classOf[String], Some(JanusMapping.STRING)),
    ("name", classOf[String], Some(JanusMapping.TEXTSTRING)),
    ("role", classOf[String], Some(JanusMapping.STRING)),
    ("age", classOf[java.lang.Long], None),
    ("birth", classOf[Date], None),
    ("nickname", classOf[String], Some(JanusMapping.STRING))
  ).foreach {
    case (name, cls, mapping) =>
      val key = mgmt.makePropertyKey(name).dataType(cls).make()
      // nickname is made as a key but left out of the index, which is what makes queries on it
      // fail as non-indexed.
      if (name != "nickname") index.addKey(key, mapping.map(_.asParameter()).toSeq: _*)
  }
  // "search" matches the index.search settings given to the database.
  index.buildMixedIndex("search")
  mgmt.commit()

  /**
   * Midnight UTC on the given yyyy-MM-dd day.
   */
  def date(s: String): Date = Date.from(Instant.parse(s"${s}T00:00:00Z"))

  /**
   * Only the five persons and the pet are keyed by first name, Rex included; the 25 items get no
   * entry.
   */
  val ids: Map[String, EntityId] = db
    .tryTransaction { graph =>
      val g = graph.underlying.traversal()
      def add(label: String, props: (String, Any)*): Vertex =
        // Each vertex also stores its label as a _label property, which the index holds as a plain
        // string.
        props.foldLeft(g.addV(label).property("_label", label)) { case (t, (k, v)) => t.property(k, v) }.next()
      val persons = Seq(
        add("Person", "name" -> "Alice Liddell", "role" -> "admin", "age" -> 30L, "birth" -> date("2020-01-15"), "nickname" -> "al"),
        add("Person", "name" -> "Bob Builder", "role" -> "user", "age" -> 40L, "birth" -> date("2020-01-20")),
        add("Person", "name" -> "Carol Smith", "role" -> "user", "age" -> 25L, "birth" -> date("2020-03-02")),
        add("Person", "name" -> "Dave Jones", "role" -> "guest", "birth" -> date("2020-03-10")),
        add("Pet", "name" -> "Rex Dog")
      )
      (1 to 25).foreach(i => add("Item", "name" -> s"item $i"))
      scala.util.Success(persons.map(v => v.value[String]("name").split(' ').head -> EntityId(v.id())).toMap)
    }
    .get

  def drop(): Unit = JanusGraphFactory.drop(db.janusGraph)

  implicit val authContext: AuthContext = AuthContextImpl("admin", "admin", EntityName("cyvetra"), Set.empty)

  val personType: Type = typeOf[Person]
  private val owner    = personType.typeSymbol

  /**
   * Property stored on the vertex under fieldName, filtered, sorted and selected through that
   * field.
   */
  private def field(name: String, mapping: Mapping[_, _, _], indexType: IndexType.Value, fieldName: String) =
    PublicProperty(owner, name, mapping, indexType, FieldPropertyFilter(fieldName), FieldPropertyOrder(fieldName), FieldSelect(fieldName))
  /**
   * Property with no stored field of its own, sorted and selected as computed, optionally backed
   * by an index script.
   */
  private def computed(name: String, mapping: Mapping[_, _, _], filter: PropertyFilter, script: Option[String] = None) =
    PublicProperty(owner, name, mapping, IndexType.standard, filter, ComputedPropertyOrder, ComputedSelect, script)

  val properties: PublicProperties = PublicProperties(
    field("name", UMapping.string, IndexType.fullText, "name"),
    field("role", UMapping.string, IndexType.standard, "role"),
    field("age", UMapping.long, IndexType.standard, "age"),
    field("birth", new Mapping[Date, Date, Date](classOf[Date], isOptional = false), IndexType.standard, "birth"),
    field("nickname", UMapping.string, IndexType.none, "nickname"),
    computed("_id", UMapping.string, ComputedPropertyFilter),
    computed("keyword", UMapping.string, KeywordPropertyFilter[String]()),
    computed("roleCode", UMapping.string, MappedPropertyFilter[String, String]("role", _.toLowerCase)),
    computed("senior", UMapping.boolean, MappedPredicatePropertyFilter[Boolean, Long]("age", (_, p) => if (p.getValue) P.gte(30L) else P.lt(30L))),
    computed("seniority", UMapping.long, ComputedPropertyFilter, Some("emit(doc['age'].value)"))
  )

  /**
   * get throws for a name that Person does not define.
   */
  def prop(name: String): PublicProperty = properties.get(name, personType).get

  /**
   * The property path repeats the public name.
   */
  def on(name: String, p: P[_], isNegate: Boolean = false): PredicateFilter = PredicateFilter(prop(name), PropertyPath(name), p, isNegate)
}
