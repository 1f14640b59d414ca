/*
 * Translates the generic Aggregation model into Elasticsearch aggregation requests and turns the
 * JSON replies back into result values. The companion dispatcher maps each aggregation to a terms,
 * date histogram, metric or count variant, converting sub-aggregations the same way, and lets a
 * property's aggregationTransformer replace those built on a property. For the property-based
 * variants, buildQuery resolves the property, checks that it is supported, picks its index key and
 * nests any sub-aggregation requests. A non-empty filter then wraps the result in a filter
 * aggregation. parseResponse reads the same names back, stepping through that wrapper before
 * parseData shapes the bucket or value.
 */
package org.cyvetra.scalligraph.query

import java.time.temporal.WeekFields
import java.time.{DayOfWeek, ZoneOffset}
import java.util.Date

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.controllers.PropertyPath
import org.cyvetra.scalligraph.models.IndexType
import org.cyvetra.scalligraph.utils.FunctionalCondition._
import org.cyvetra.elasticsearch.client.ESQuery
import play.api.libs.json._

import scala.reflect.runtime.universe._
import scala.util.{Failure, Success, Try}

object ElasticsearchAggregation {
  /**
   * Picks the variant from the runtime class. The four metric kinds share one class and differ
   * only by the keyword passed as metricName. An unknown kind gives a Failure instead of throwing.
   */
  private def convert(aggregation: Aggregation, publicProperties: PublicProperties, ownerType: Type): Try[ElasticsearchAggregation] =
    aggregation match {
      case fa: FieldAggregation => ElasticsearchFieldAggregation(fa, publicProperties, ownerType)
      case ta: TimeAggregation  => ElasticsearchTimeAggregation(ta, publicProperties, ownerType)
      case a: AggMin            => Success(new ElasticsearchMetricAggregation(a, "min", a.fieldName, a.filter, publicProperties, ownerType))
      case a: AggMax            => Success(new ElasticsearchMetricAggregation(a, "max", a.fieldName, a.filter, publicProperties, ownerType))
      case a: AggAvg            => Success(new ElasticsearchMetricAggregation(a, "avg", a.fieldName, a.filter, publicProperties, ownerType))
      case a: AggSum            => Success(new ElasticsearchMetricAggregation(a, "sum", a.fieldName, a.filter, publicProperties, ownerType))
      case a: AggCount          => Success(new ElasticsearchCountAggregation(a))
      case a                    => Failure(new IllegalArgumentException(s"Unknown aggregation $a (${a.getClass})"))
    }

  /**
   * After conversion, an aggregation on a property is handed to that property's
   * aggregationTransformer, which may return a different aggregation. If the property cannot be
   * resolved, the converted aggregation is kept as it is.
   */
  def apply(aggregation: Aggregation, publicProperties: PublicProperties, ownerType: Type): Try[ElasticsearchAggregation] =
    convert(aggregation, publicProperties, ownerType).map {
      case ag: DirectAggregationOnProperty =>
        ag.property
          .map { prop =>
            prop.aggregationTransformer(ag)
          }
          .getOrElse(ag)
      case ag => ag
    }

  /**
   * Converts a list of aggregations. The field and time variants use it for their
   * sub-aggregations.
   */
  def apply(aggregations: Seq[Aggregation], publicProperties: PublicProperties, ownerType: Type): Try[Seq[ElasticsearchAggregation]] =
    aggregations.toTry(ElasticsearchAggregation(_, publicProperties, ownerType))
}

/**
 * Subclasses supply filter, originAggregation, buildQuery and parseData. The wrap and unwrap hooks
 * and the filter helpers below are shared.
 */
abstract class ElasticsearchAggregation extends DirectAggregation[ESQuery, JsValue] {
  /**
   * Computed on first use, so it reads aggName only after construction. An aggregation named x is
   * wrapped under x_filter in both the request and the response.
   */
  lazy private val filteredAggregationName = s"${aggName}_filter"

  val filter: Option[InputFilter]
  val originAggregation: Aggregation

  /**
   * This name is the key under which the request is sent and under which parseResponse looks for
   * the reply.
   */
  override val aggName: String = originAggregation.name

  def getPropertyKey(property: PublicProperty): Try[String]
  def addFilter(filter: InputFilter): ElasticsearchAggregation
  /**
   * These four hooks return their argument unchanged by default. A subclass can override them to
   * add a nesting level, and each wrap must be matched by its unwrap or parseResponse will not
   * find aggName.
   */
  def wrapRequest(query: ESQuery): ESQuery         = query
  def unwrapResponse(response: JsValue): JsValue   = response
  def wrapSubAggQuery(subQuery: ESQuery): ESQuery  = subQuery
  def unwrapSubAggQuery(subData: JsValue): JsValue = subData

  /**
   * With a non-empty filter, the filter is built as a sub-query and moved into the aggregation
   * section. It is then merged with the wrapped request so that the aggregation part becomes
   * {x_filter: {filter: ..., aggs: <request>}}.
   */
  protected def addFilter(queryContext: QueryContext[ESQuery], agg: ESQuery): Try[ESQuery] =
    filter match {
      case Some(f) if !f.isEmpty =>
        queryContext.directSearchBuilder
          .buildSubQuery(f)
          .map {
            _.moveQueryToAgg(_.get)
              .mergeWith(
                wrapRequest(agg),
                _.orElse(_),
                (filter, agg) => Json.obj(filteredAggregationName -> Json.obj("filter" -> filter, "aggs" -> agg))
              )
          }
      // With no filter, or an empty one, the request is only wrapped and no x_filter level is
      // added.
      case _ => Success(wrapRequest(agg))

    }

  /**
   * By default a sub-aggregation builds its own request; subclasses may override this to change
   * it.
   */
  def buildSubAggQuery(context: QueryContext[ESQuery], subAgg: ElasticsearchAggregation): Try[ESQuery] = subAgg.buildQuery(context)

  /**
   * Mirrors the filter helper: it steps into x_filter when a non-empty filter is set, unwraps,
   * then reads aggName. The as[JsValue] calls throw if a level is missing.
   */
  override def parseResponse(data: JsValue): JsValue = {
    val aggData = filter match {
      case Some(f) if !f.isEmpty => (unwrapResponse((data \ filteredAggregationName).as[JsValue]) \ aggName).as[JsValue]
      case _                     => (unwrapResponse(data) \ aggName).as[JsValue]
    }
    val result = parseData(aggData)
    ElasticsearchQueryContext.logger.trace(s"Aggregation $aggName:\ndata: $data\nresult: $result")
    result
  }
}

/**
 * Sub-aggregations are converted first, so a failure in any of them fails the whole field
 * aggregation.
 */
object ElasticsearchFieldAggregation {
  def apply(aggregation: FieldAggregation, publicProperties: PublicProperties, ownerType: Type): Try[ElasticsearchFieldAggregation] =
    for {
      subAggregations <- ElasticsearchAggregation(aggregation.subAggs, publicProperties, ownerType)
    } yield new ElasticsearchFieldAggregation(aggregation, subAggregations, publicProperties, ownerType)
}

/**
 * A terms aggregation over one property, with optional sub-aggregations computed for each bucket.
 */
class ElasticsearchFieldAggregation protected (
    override val originAggregation: FieldAggregation,
    val subAggregations: Seq[ElasticsearchAggregation],
    override val publicProperties: PublicProperties,
    override val ownerType: Type
) extends ElasticsearchAggregation
    with DirectAggregationOnProperty {
  override val propertyPath: PropertyPath      = PropertyPath(originAggregation.fieldName)
  override val filter: Option[InputFilter]     = originAggregation.filter
  /**
   * The new filter is ANDed in front of any existing one. For example, existing F and new N give
   * AndFilter(N, F), and no existing filter gives just N.
   */
  override def addFilter(newFilter: InputFilter): ElasticsearchFieldAggregation =
    new ElasticsearchFieldAggregation(
      originAggregation.copy(filter = Some(originAggregation.filter.fold(newFilter)(AndFilter(newFilter, _)))),
      subAggregations,
      publicProperties,
      ownerType
    )

  /**
   * Turns sort keys into Elasticsearch order entries. For example, Seq("-count", "+_key", "name")
   * gives [{count: desc}, {_key: asc}, {name: asc}]. An empty list adds no order field at all.
   */
  private def addOrder(obj: JsObject, orders: Seq[String]): JsObject =
    if (orders.isEmpty) obj
    else
      obj + ("order" -> JsArray(orders.map { s =>
        if (s.headOption.contains('-')) Json.obj(s.tail -> "desc")
        else if (s.headOption.contains('+')) Json.obj(s.tail -> "asc")
        else Json.obj(s -> "asc")
      }))

  /**
   * Terms aggregation is allowed only on properties indexed as standard or fullText.
   */
  override def isSupported(property: PublicProperty): Try[Unit] =
    if (property.indexType == IndexType.standard || property.indexType == IndexType.fullText) Success(())
    else
      Failure(
        new IllegalArgumentException(
          s"The property ${originAggregation.fieldName} doesn't support direct aggregation, the " +
            s"index type is unexpected (found '${property.indexType}', expected 'standard' or 'fullText')"
        )
      )

  override def getPropertyKey(property: PublicProperty): Try[String] =
    property.select match {
      case FieldSelect(key) =>
        // A full-text String field is aggregated on its companion sub-field, so key "title"
        // becomes "title__STRING". Any other field uses its key as is.
        if (property.mapping.graphTypeClass == classOf[String] && property.indexType == IndexType.fullText)
          Success(s"${key}__STRING")
        else Success(key)
      // A property computed by an index script is addressed by its property name.
      case _ if property.indexScript.isDefined => Success(property.propertyName)
      case _ =>
        Failure(
          new IllegalArgumentException(
            s"The property ${originAggregation.fieldName} doesn't support direct aggregation, the " +
              s"select type is unexpected"
          )
        )
    }

  /**
   * Each step runs only if the previous one succeeded, so an unresolved or unsupported property
   * stops the build with that Failure.
   */
  override def buildQuery(context: QueryContext[ESQuery]): Try[ESQuery] =
    for {
      prop         <- property
      _            <- isSupported(prop)
      key          <- getPropertyKey(prop)
      esSubAggReqs <- subAggregations.toTry(buildSubAggQuery(context, _))
      // The sub-aggregation requests are combined and wrapped, and their aggregation part becomes
      // aggReqs nested under this terms aggregation.
      req = wrapSubAggQuery(ESQuery.traverse(esSubAggReqs)(_.headOption))
        .mapAggs { aggReqs =>
          // Bucket count defaults to 100 when no size is given.
          Json.obj(
            aggName -> Json.obj("terms" -> addOrder(Json.obj("field" -> key, "size" -> JsNumber(BigDecimal(originAggregation.size.getOrElse(100)))), originAggregation.orders), "aggs" -> aggReqs)
          )
        }
      // The filter is applied last, so it wraps the terms aggregation together with its
      // sub-aggregations.
      filteredReq <- addFilter(context, req.addProperties(prop))
    } yield filteredReq

  /**
   * Each bucket becomes an object holding every sub-aggregation's result under its name, plus the
   * bucket key as _key. A missing buckets array gives an empty result.
   */
  override def parseData(data: JsValue): JsValue = {
    val buckets = (data \ "buckets").asOpt[Seq[JsObject]].getOrElse(Nil)
    val parsedBuckets = buckets.map { bucket =>
      val keyFromEs = (bucket \ "key").as[JsValue]
      JsObject(subAggregations.map(subAgg => subAgg.aggName -> subAgg.parseResponse(unwrapSubAggQuery(bucket)))) + ("_key" -> ((bucket \ "key_as_string")
        .asOpt[String] match {
        // Boolean fields come back as keys 1 or 0 with key_as_string "true" or "false". Only when
        // both parts agree is the key turned back into a JSON boolean; otherwise the raw key is
        // kept.
        case Some("true") if keyFromEs  == JsNumber(1) => JsBoolean(true)
        case Some("false") if keyFromEs == JsNumber(0) => JsBoolean(false)
        case _                                         => keyFromEs
      }))
    }
    // Counts documents that fell outside the returned buckets, and is zero when absent.
    val otherDocCount = (data \ "sum_other_doc_count").asOpt[Int].getOrElse(0)
    // Totals are added only when a count sub-aggregation exists. For example, bucket counts 5 and
    // 3 with sum_other_doc_count 2 give an optional {_key: _other, count: 2} when withOther is
    // set, then always {_key: _total, count: 10}.
    subAggregations
      .collectFirst { case c: ElasticsearchCountAggregation => c.aggName }
      .fold[JsValue](JsArray(parsedBuckets)) { countField =>
        val totalDocCount = parsedBuckets.map(bucket => (bucket \ countField).asOpt[Int].getOrElse(0)).sum + otherDocCount
        val totalBucket   = Json.obj("_key" -> "_total", countField -> totalDocCount)
        JsArray(
          parsedBuckets
            .when(originAggregation.withOther)(_ :+ Json.obj("_key" -> "_other", countField -> otherDocCount)) :+ totalBucket
        )
      }
  }
}

/**
 * As for terms aggregations, a failing sub-aggregation fails the whole conversion.
 */
object ElasticsearchTimeAggregation {
  def apply(aggregation: TimeAggregation, publicProperties: PublicProperties, ownerType: Type): Try[ElasticsearchTimeAggregation] =
    for {
      subAggregations <- ElasticsearchAggregation(aggregation.subAggs, publicProperties, ownerType)
    } yield new ElasticsearchTimeAggregation(aggregation, subAggregations, publicProperties, ownerType)
}

/**
 * A date histogram over one Date property, with optional sub-aggregations computed for each time
 * bucket.
 */
class ElasticsearchTimeAggregation protected (
    override val originAggregation: TimeAggregation,
    val subAggregations: Seq[ElasticsearchAggregation],
    override val publicProperties: PublicProperties,
    override val ownerType: Type
) extends ElasticsearchAggregation
    with DirectAggregationOnProperty {
  override val propertyPath: PropertyPath = PropertyPath(originAggregation.fieldName)
  /**
   * The min and max bounds become a predicate: both give P.between, min alone gives gte and max
   * alone gives lt. It becomes a filter only if the property resolves.
   */
  override val filter: Option[InputFilter] = {
    val dateFilter = originAggregation
      .min
      .flatMap(minf => originAggregation.max.map(maxf => P.between(minf, maxf)))
      .orElse(originAggregation.min.map(P.gte))
      .orElse(originAggregation.max.map(P.lt))
      .flatMap(p => property.toOption.map(PredicateFilter(_, propertyPath, p)))
    // When both an explicit filter and a date filter exist they are ANDed; otherwise whichever one
    // exists is used.
    originAggregation
      .filter
      .flatMap(f => dateFilter.map(d => AndFilter(f, d)))
      .orElse(dateFilter)
      .orElse(originAggregation.filter)
  }

  /**
   * Only the explicit filter changes; the new instance derives the date bounds again from min and
   * max.
   */
  override def addFilter(newFilter: InputFilter): ElasticsearchTimeAggregation =
    new ElasticsearchTimeAggregation(
      originAggregation.copy(filter = Some(originAggregation.filter.fold(newFilter)(AndFilter(newFilter, _)))),
      subAggregations,
      publicProperties,
      ownerType
    )

  /**
   * Single-unit intervals map to calendar intervals. Longer ones are approximated with fixed day
   * counts: 2 years gives "730d", 5 months "150d" and 2 weeks "14d", but 3 months gives "quarter".
   * An unsupported interval throws, and inside buildQuery's Try.map this becomes a Failure.
   */
  def toEsInterval(interval: Interval): JsObject = interval match {
    case Interval.Year(1, zoneId)                                                   => Json.obj("calendar_interval" -> "year", "time_zone" -> zoneId.getId)
    case Interval.Year(n, zoneId)                                                   => Json.obj("fixed_interval" -> s"${n * 365}d", "time_zone" -> zoneId.getId)
    case Interval.Month(1, zoneId)                                                  => Json.obj("calendar_interval" -> "month", "time_zone" -> zoneId.getId)
    case Interval.Month(3, zoneId)                                                  => Json.obj("calendar_interval" -> "quarter", "time_zone" -> zoneId.getId)
    case Interval.Month(n, zoneId)                                                  => Json.obj("fixed_interval" -> s"${n * 30}d", "time_zone" -> zoneId.getId)
    // Calendar weeks start on Monday in Elasticsearch, so Monday-first locales need no offset,
    // while Sunday-first locales shift each boundary back one day.
    case Interval.Week(1, zoneId, locale) if WeekFields.of(locale).getFirstDayOfWeek == DayOfWeek.MONDAY =>
      Json.obj("calendar_interval" -> "week", "time_zone" -> zoneId.getId)
    case Interval.Week(1, zoneId, locale) if WeekFields.of(locale).getFirstDayOfWeek == DayOfWeek.SUNDAY =>
      Json.obj("calendar_interval" -> "week", "time_zone" -> zoneId.getId, "offset" -> "-1d")
    // Applies only to fixed-offset zones. For a Saturday-first locale, getValue is 6, so the
    // offset is 6 - 8 = -2, giving "-2d".
    case Interval.Week(1, zoneId: ZoneOffset, locale) =>
      // move every week boundary back from Monday to the locale's first day of week
      val offset = WeekFields.of(locale).getFirstDayOfWeek.getValue - 8
      Json.obj(
        "calendar_interval" -> "week",
        "time_zone" -> zoneId.getId,
        "offset" -> s"${offset}d"
      )
    // For other first days under a region-based zone, plain Monday weeks are used.
    case Interval.Week(1, zoneId, _) => Json.obj("calendar_interval" -> "week", "time_zone" -> zoneId.getId)
    case Interval.Week(n, zoneId, _) => Json.obj("fixed_interval" -> s"${n * 7}d", "time_zone" -> zoneId.getId)
    case Interval.Day(1, zoneId)     => Json.obj("calendar_interval" -> "day", "time_zone" -> zoneId.getId)
    case Interval.Day(n, zoneId)     => Json.obj("fixed_interval" -> s"${n}d", "time_zone" -> zoneId.getId)
    // Hour and minute intervals carry no time zone, and seconds always use a fixed interval.
    case Interval.Hour(1)            => Json.obj("calendar_interval" -> "hour")
    case Interval.Hour(n)            => Json.obj("fixed_interval" -> s"${n}h")
    case Interval.Minute(1)          => Json.obj("calendar_interval" -> "minute")
    case Interval.Minute(n)          => Json.obj("fixed_interval" -> s"${n}m")
    case Interval.Second(n)          => Json.obj("fixed_interval" -> s"${n}s")
    case _                           => sys.error(s"Unsupported interval $interval")
  }

  /**
   * Only Date-typed properties indexed as standard can be bucketed by time.
   */
  override def isSupported(property: PublicProperty): Try[Unit] =
    property.mapping.graphTypeClass match {
      case c if c == classOf[Date] =>
        if (property.indexType == IndexType.standard) Success(())
        else
          Failure(
            new IllegalArgumentException(
              s"The property ${originAggregation.fieldName} doesn't support direct aggregation, the " +
                s"index type is unexpected (found '${property.indexType}', expected 'standard')"
            )
          )
      case _ =>
        Failure(
          new IllegalArgumentException(
            s"The property ${originAggregation.fieldName} doesn't support time aggregation, the " +
              s"type is unexpected (found '${property.mapping.graphTypeClass}', expected 'Date')"
          )
        )
    }

  /**
   * Unlike the terms key, a Date field never takes the __STRING suffix.
   */
  override def getPropertyKey(property: PublicProperty): Try[String] =
    property.select match {
      case FieldSelect(key)                    => Success(key)
      case _ if property.indexScript.isDefined => Success(property.propertyName)
      case _ =>
        Failure(
          new IllegalArgumentException(
            s"The property ${originAggregation.fieldName} doesn't support direct aggregation, the " +
              s"select type is unexpected"
          )
        )
    }

  override def buildQuery(context: QueryContext[ESQuery]): Try[ESQuery] =
    for {
      prop <- property
      _    <- isSupported(prop)
      key <- getPropertyKey(prop)
      // The min and max bounds, as epoch milliseconds, become extended_bounds. This asks
      // Elasticsearch to return buckets across the whole requested range, including empty ones at
      // the edges.
      extendedBounds = originAggregation.min.fold(JsObject.empty)(m => Json.obj("min" -> m.getTime)) ++
        originAggregation.max.fold(JsObject.empty)(m => Json.obj("max" -> m.getTime))
      esSubAggReqs <- subAggregations.toTry(buildSubAggQuery(context, _))
      // Buckets are ordered by key ascending, and the filter is added last so that it wraps the
      // histogram together with its sub-aggregations.
      req = wrapSubAggQuery(ESQuery.traverse(esSubAggReqs)(_.headOption))
        .mapAggs { aggReqs =>
          Json.obj(
            aggName -> Json.obj(
              "date_histogram" -> (toEsInterval(originAggregation.interval) +
                ("field"           -> JsString(key)) +
                ("extended_bounds" -> extendedBounds) +
                ("order"           -> Json.obj("_key" -> "asc"))),
              "aggs" -> aggReqs
            )
          )
        }
      filteredReq <- addFilter(context, req.addProperties(prop))
    } yield filteredReq

  /**
   * Same bucket shape as the terms aggregation, but with no total or other bucket and with the raw
   * key.
   */
  override def parseData(data: JsValue): JsValue =
    JsArray(
      (data \ "buckets")
        .asOpt[Seq[JsObject]]
        .getOrElse(Nil)
        .map(
          bucket =>
            JsObject(subAggregations.map(subAgg => subAgg.aggName -> subAgg.parseResponse(unwrapSubAggQuery(bucket)))) +
              ("_key" -> (bucket \ "key").as[JsValue])
        )
    )
}

/**
 * A single-value metric over one property, where metricName is the Elasticsearch keyword such as
 * min, max, avg or sum.
 */
class ElasticsearchMetricAggregation(
    override val originAggregation: Aggregation,
    val metricName: String,
    override val propertyPath: PropertyPath,
    override val filter: Option[InputFilter],
    override val publicProperties: PublicProperties,
    override val ownerType: Type
) extends ElasticsearchAggregation
    with DirectAggregationOnProperty {

  /**
   * Lets the dispatcher pass a plain field name, which is turned into a PropertyPath.
   */
  def this(
      originAggregation: Aggregation,
      metricName: String,
      fieldName: String,
      filter: Option[InputFilter],
      publicProperties: PublicProperties,
      ownerType: Type
  ) =
    this(originAggregation, metricName, PropertyPath(fieldName), filter, publicProperties, ownerType)

  /**
   * The filter lives on this instance rather than on the origin aggregation, so the new one is
   * ANDed into it directly.
   */
  override def addFilter(newFilter: InputFilter): ElasticsearchMetricAggregation =
    new ElasticsearchMetricAggregation(
      originAggregation,
      metricName,
      propertyPath,
      Some(filter.fold(newFilter)(AndFilter(newFilter, _))),
      publicProperties,
      ownerType
    )

  override def isSupported(property: PublicProperty): Try[Unit] =
    if (property.indexType == IndexType.standard || property.indexType == IndexType.fullText) Success(())
    else
      Failure(
        new IllegalArgumentException(
          s"The property $propertyPath doesn't support direct aggregation, the " +
            s"index type is unexpected (found '${property.indexType}', expected 'standard' or 'fullText')"
        )
      )

  override def getPropertyKey(property: PublicProperty): Try[String] =
    property.select match {
      case FieldSelect(key)                    => Success(key)
      case _ if property.indexScript.isDefined => Success(property.propertyName)
      case _ =>
        Failure(
          new IllegalArgumentException(
            s"The property $propertyPath doesn't support direct aggregation, the " +
              s"select type is unexpected"
          )
        )
    }

  /**
   * For example, a metric "min" on key "size" with aggName "m" builds {m: {min: {field: size}}},
   * which is then wrapped by the filter if one is set.
   */
  override def buildQuery(context: QueryContext[ESQuery]): Try[ESQuery] =
    for {
      prop <- property
      _    <- isSupported(prop)
      key  <- getPropertyKey(prop)
      request <- addFilter(
        context,
        ESQuery
          .aggs(Json.obj(aggName -> Json.obj(metricName -> Map("field"-> key))))
          .addProperties(prop)
      )
    } yield request

  /**
   * A missing value field gives JsNull instead of throwing.
   */
  override def parseData(data: JsValue): JsValue = (data \ "value").getOrElse(JsNull)
}

/**
 * Counts documents using a filter aggregation; it has no property and no sub-aggregations.
 */
class ElasticsearchCountAggregation(override val originAggregation: AggCount) extends ElasticsearchAggregation {
  override val filter: Option[InputFilter] = originAggregation.filter

  override def addFilter(newFilter: InputFilter): ElasticsearchCountAggregation =
    new ElasticsearchCountAggregation(
      originAggregation.copy(filter = Some(originAggregation.filter.fold(newFilter)(AndFilter(newFilter, _))))
    )

  /**
   * The filter query itself becomes the filter aggregation, so no x_filter level is added. Without
   * a filter, match-all counts every document in scope.
   */
  override def buildQuery(context: QueryContext[ESQuery]): Try[ESQuery] =
    filter match {
      case Some(f) if !f.isEmpty =>
        context.directSearchBuilder.buildSubQuery(f).map(_.moveQueryToAgg(q => Json.obj(aggName -> Json.obj("filter" -> q.get))))
      case _ => Success(ESQuery.matchAll.moveQueryToAgg(q => Json.obj(aggName -> Json.obj("filter" -> q.get))))
    }

  /**
   * Overridden because the count sits directly under aggName, with no filter wrapper or unwrap
   * step.
   */
  override def parseResponse(data: JsValue): JsValue = parseData((data \ aggName).getOrElse(JsNull))

  /**
   * The doc_count field must be a number, or as[JsNumber] throws.
   */
  override def parseData(data: JsValue): JsValue = (data \ "doc_count").as[JsNumber]

  /**
   * Always fails, since a count has no property to key on.
   */
  override def getPropertyKey(property: PublicProperty): Try[String] =
    Failure(new IllegalStateException("Count aggregation doesn't support property"))
}
