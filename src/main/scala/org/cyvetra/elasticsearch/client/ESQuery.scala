package org.cyvetra.elasticsearch.client

import org.apache.tinkerpop.gremlin.process.traversal.{Compare, Contains, P, PBiPredicate}
import org.apache.tinkerpop.gremlin.process.traversal.util.{AndP, OrP}
import org.cyvetra.scalligraph.{EntityId, RichSeq}
import org.cyvetra.scalligraph.controllers.endpoint.StringP
import org.cyvetra.scalligraph.query.PublicProperty
import org.janusgraph.util.encoding.LongEncoding
import play.api.libs.json._

import java.time.Instant
import java.util.Date
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

/**
  * A request to the search API of Elasticsearch, in parts: the query, the aggregations, the sort,
  * the page (from, size), extra top-level entries and the public properties that the request uses
  * (a property with an index script is declared in "runtime_mappings"). `scroll` tells whether all
  * the hits are read through the scroll API.
  */
case class ESQuery(
    query: Option[JsObject] = None,
    aggs: JsObject = JsObject.empty,
    sort: Seq[(String, String)] = Nil,
    from: Option[Int] = None,
    size: Option[Int] = None,
    extra: JsObject = JsObject.empty,
    properties: Seq[PublicProperty] = Nil,
    scroll: Boolean = true
) {
  def needScroll(): Boolean                      = scroll
  def disableScroll: ESQuery                     = copy(scroll = false)
  def withFrom(from: Int): ESQuery               = copy(from = Some(from))
  def withSize(size: Int): ESQuery               = copy(size = Some(size))
  def addSort(fieldOrder: (String, String)): ESQuery = copy(sort = sort :+ fieldOrder)
  def addExtra(obj: JsObject): ESQuery           = copy(extra = extra ++ obj)
  def addProperties(property: PublicProperty): ESQuery =
    if (properties.contains(property)) this else copy(properties = properties :+ property)

  def mapAggs(f: JsObject => JsObject): ESQuery = copy(aggs = f(aggs))

  /**
    * Replaces the aggregations with f applied to the query, and drops the query.
    */
  def moveQueryToAgg(f: Option[JsObject] => JsObject): ESQuery = copy(query = None, aggs = f(query))

  /**
    * Combines this request with other: queries with mergeQuery, aggregations with mergeAggs; the
    * other parts are put together (this one's page first).
    */
  def mergeWith(
      other: ESQuery,
      mergeQuery: (Option[JsObject], Option[JsObject]) => Option[JsObject],
      mergeAggs: (JsObject, JsObject) => JsObject
  ): ESQuery =
    ESQuery(
      mergeQuery(query, other.query),
      mergeAggs(aggs, other.aggs),
      sort ++ other.sort,
      from.orElse(other.from),
      size.orElse(other.size),
      extra ++ other.extra,
      (properties ++ other.properties).distinct,
      scroll && other.scroll
    )

  def toJson: JsObject = {
    val runtimeMappings = properties.flatMap { p =>
      p.indexScript.map(script => p.propertyName -> Json.obj("type" -> ESQuery.runtimeType(p.mapping.graphTypeClass), "script" -> Json.obj("source" -> script)))
    }
    JsObject(
      query.map("query" -> _).toSeq ++
        Option.when(aggs.fields.nonEmpty)("aggs" -> aggs) ++
        Option.when(sort.nonEmpty)("sort" -> JsArray(sort.map { case (field, order) => Json.obj(field -> order) })) ++
        from.map("from" -> JsNumber(_)) ++
        size.map("size" -> JsNumber(_)) ++
        Option.when(runtimeMappings.nonEmpty)("runtime_mappings" -> JsObject(runtimeMappings))
    ) ++ extra
  }
}

object ESQuery {
  private def query(q: JsObject): ESQuery = ESQuery(query = Some(q))

  val matchAll: ESQuery  = query(Json.obj("match_all" -> JsObject.empty))
  val matchNone: ESQuery = query(Json.obj("match_none" -> JsObject.empty))

  def fromMap(map: java.util.Map[String, AnyRef]): ESQuery = query(javaToJson(map).as[JsObject])

  def aggs(aggregations: JsObject): ESQuery = ESQuery(aggs = aggregations)

  /**
    * Puts the requests together: their queries are combined by f, their other parts are merged.
    */
  def traverse(queries: Seq[ESQuery])(f: Seq[JsObject] => Option[JsObject]): ESQuery =
    queries.foldLeft(ESQuery(query = f(queries.flatMap(_.query))))(_.mergeWith(_, (q, _) => q, _ ++ _))

  def traverse(queries: Seq[ESQuery], f: Seq[JsObject] => Option[JsObject])(implicit d: DummyImplicit): ESQuery = traverse(queries)(f)

  /**
    * Every query must match; no query matches every document.
    */
  def and(queries: ESQuery*): ESQuery = traverse(queries)(qs => Some(Json.obj("bool" -> Json.obj("must" -> JsArray(qs)))))

  /**
    * At least one query must match; no query matches no document.
    */
  def or(queries: ESQuery*): ESQuery =
    if (queries.isEmpty) matchNone
    else traverse(queries)(qs => Some(Json.obj("bool" -> Json.obj("should" -> qs, "minimum_should_match" -> 1))))

  def not(q: ESQuery): ESQuery =
    q.copy(query = Some(Json.obj("bool" -> Json.obj("must_not" -> q.query.fold[JsObject](Json.obj("match_all" -> JsObject.empty))(identity)))))

  /**
    * Every word of value is in field.
    */
  def `match`(field: String, value: String): ESQuery =
    query(Json.obj("match" -> Json.obj(field -> Json.obj("query" -> value, "operator" -> "and"))))

  def idsQuery(ids: String*): ESQuery = query(Json.obj("ids" -> Json.obj("values" -> ids)))

  def exist(field: String): ESQuery = query(Json.obj("exists" -> Json.obj("field" -> field)))

  def regexp(field: String, regex: String): ESQuery = query(Json.obj("regexp" -> Json.obj(field -> regex)))

  private def term(field: String, value: JsValue): ESQuery = query(Json.obj("term" -> Json.obj(field -> value)))

  private def terms(field: String, value: JsValue): ESQuery =
    query(Json.obj("terms" -> Json.obj(field -> (value match {
      case a: JsArray => a
      case v          => Json.arr(v)
    }))))

  private def range(field: String, operator: String, value: JsValue): ESQuery =
    query(Json.obj("range" -> Json.obj(field -> Json.obj(operator -> value))))

  private def wildcard(field: String, pattern: String, caseInsensitive: Boolean): ESQuery =
    query(Json.obj("wildcard" -> Json.obj(field -> Json.obj("value" -> pattern, "case_insensitive" -> caseInsensitive))))

  /**
    * A query on field for a predicate given by its parts: the TinkerPop comparisons and
    * collection tests, StringP.like (the whole value, ignoring case, "*" for any characters) and
    * StringP.tokenLike (every word of stringValue in the analysed field, "*" for any characters).
    * As in TinkerPop, neq and without need the field to be present.
    */
  def predicateQuery(field: String, predicate: PBiPredicate[_, _], value: JsValue, stringValue: String): Try[ESQuery] =
    predicate match {
      case Compare.eq       => Success(term(field, value))
      case Compare.neq      => Success(and(exist(field), not(term(field, value))))
      case Compare.lt       => Success(range(field, "lt", value))
      case Compare.lte      => Success(range(field, "lte", value))
      case Compare.gt       => Success(range(field, "gt", value))
      case Compare.gte      => Success(range(field, "gte", value))
      case Contains.within  => Success(terms(field, value))
      case Contains.without => Success(and(exist(field), not(terms(field, value))))
      case StringP.Like     => Success(wildcard(field, stringValue.replaceAll("([\\\\?])", "\\\\$1"), caseInsensitive = true))
      case StringP.TokenLike =>
        val words = stringValue.split("[^\\p{L}\\p{N}*]+").toSeq.filter(_.nonEmpty)
        Success(and(words.map(w => if (w.contains("*")) wildcard(field, w.toLowerCase, caseInsensitive = false) else `match`(field, w)): _*))
      case other => Failure(new IllegalArgumentException(s"Unsupported predicate $other on the field $field"))
    }

  /**
    * A query on field for a TinkerPop predicate, whose value is taken as it is (an id when the
    * field is "_id").
    */
  def predicateQuery(field: String, predicate: P[_]): Try[ESQuery] =
    predicate match {
      case and: AndP[_] => and.getPredicates.asScala.toTry(predicateQuery(field, _)).map(ESQuery.and)
      case or: OrP[_]   => or.getPredicates.asScala.toTry(predicateQuery(field, _)).map(ESQuery.or)
      case p            => predicateQuery(field, p.getBiPredicate, toJson(p.getValue, field == "_id"), String.valueOf(p.getValue))
    }

  /**
    * The JSON of a value as the index keeps it: a date as epoch milliseconds, a collection as an
    * array; with isId, a vertex id as the id of its document.
    */
  def toJson(value: Any, isId: Boolean): JsValue =
    value match {
      case c: java.util.Collection[_] => JsArray(c.asScala.map(toJson(_, isId)).toSeq)
      case c: Iterable[_]             => JsArray(c.map(toJson(_, isId)).toSeq)
      case null                       => JsNull
      case id if isId =>
        val raw = id match {
          case e: EntityId => e.value
          case other       => other.toString.stripPrefix("~")
        }
        JsString(Try(LongEncoding.encode(raw.toLong)).getOrElse(raw))
      case other => javaToJson(other)
    }

  private def javaToJson(value: Any): JsValue =
    value match {
      case null                          => JsNull
      case j: JsValue                    => j
      case s: String                     => JsString(s)
      case b: Boolean                    => JsBoolean(b)
      case n: java.lang.Number           => JsNumber(BigDecimal(n.toString))
      case d: Date                       => JsNumber(d.getTime)
      case i: Instant                    => JsNumber(i.toEpochMilli)
      case e: EntityId                   => JsString(e.value)
      case m: java.util.Map[_, _]        => JsObject(m.asScala.map { case (k, v) => k.toString -> javaToJson(v) }.toSeq)
      case c: java.util.Collection[_]    => JsArray(c.asScala.map(javaToJson).toSeq)
      case a: Array[_]                   => JsArray(a.toSeq.map(javaToJson))
      case other                         => JsString(other.toString)
    }

  private[client] def runtimeType(graphTypeClass: Class[_]): String =
    graphTypeClass match {
      case c if c == classOf[java.lang.Long] || c == classOf[java.lang.Integer] => "long"
      case c if c == classOf[java.lang.Double] || c == classOf[java.lang.Float] => "double"
      case c if c == classOf[java.lang.Boolean]                                => "boolean"
      case c if c == classOf[Date]                                             => "date"
      case _                                                                   => "keyword"
    }
}
