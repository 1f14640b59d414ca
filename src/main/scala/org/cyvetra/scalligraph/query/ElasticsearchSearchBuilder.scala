/*
 * Translates scalligraph queries into Elasticsearch queries so a search can be run directly
 * against the index. One buildQuery overload lets JanusGraph optimise a raw traversal into a
 * single JanusGraphStep and reuses JanusGraph's own Elasticsearch filter serialisation. The other
 * walks an IndexQuery's InputFilter tree through the recursive buildSubQuery, then adds label
 * constraints, sort fields, paging and response extras. Property filters are handed to the
 * property's searchTransformer together with this builder, and the PredicateFilter and
 * IsDefinedFilter overloads below turn them into queries. Errors travel as Try, so the first
 * failing piece fails the whole build.
 */
package org.cyvetra.scalligraph.query

import org.apache.tinkerpop.gremlin.process.traversal.{Compare, Contains, P}
import org.apache.tinkerpop.gremlin.process.traversal.util.{AndP, ConnectiveP, DefaultTraversal, OrP}
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.elasticsearch.client.RestClient
import org.janusgraph.diskstorage.es.ElasticSearchIndex
import org.janusgraph.graphdb.query.graph.JointIndexQuery
import org.janusgraph.graphdb.tinkerpop.optimize.step.JanusGraphStep
import org.janusgraph.graphdb.transaction.StandardJanusGraphTx
import org.janusgraph.util.encoding.LongEncoding
import org.cyvetra.elasticsearch.client.ESQuery
import org.cyvetra.scalligraph.controllers.PropertyPath
import org.cyvetra.scalligraph.models.{FullTextPredicate, IndexType}
import org.cyvetra.scalligraph.traversal.{Graph, Traversal, TraversalOps}
import org.cyvetra.scalligraph.utils.FunctionalCondition.When
import org.cyvetra.scalligraph.{EntityId, RichSeq}
import play.api.Logger
import play.api.libs.json.{JsFalse, JsString, JsTrue, JsValue, Json}

import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

// Converts a JanusGraph vertex id into the document id used in the Elasticsearch index
object VertexIdToEsId {

  /**
   * A null id gives None. Otherwise the value is parsed as a Long and encoded with LongEncoding,
   * and a non-numeric value makes the Try fail and gives None.
   */
  def unapply(entityId: EntityId): Option[String] =
    if (entityId == null) None
    else Try(LongEncoding.encode(entityId.value.toLong)).toOption

  /**
   * Only strings beginning with "~" are read as vertex ids, so "~123" encodes 123, while "123" or
   * "~abc" give None.
   */
  def unapply(vertexId: String): Option[String] =
    if (vertexId.startsWith("~")) Try(LongEncoding.encode(vertexId.tail.toLong)).toOption else None
}

class ElasticsearchSearchBuilder(
    val restClient: RestClient,
    val indexName: String,
    val tx: StandardJanusGraphTx,
    val elasticSearchIndex: ElasticSearchIndex,
    val graph: Graph
) extends DirectSearchBuilder[ESQuery]
    with TraversalOps {
  private val logger: Logger = Logger(getClass)

  /**
   * applyStrategies mutates the traversal in place. The build succeeds only if the optimised step
   * list is exactly one JanusGraphStep.
   */
  override def buildQuery(traversal: Traversal[_, _, _]): Try[ESQuery] = {
    val defaultTraversal = traversal.raw.asInstanceOf[DefaultTraversal[Vertex, Vertex]]
    defaultTraversal.applyStrategies()
    defaultTraversal.getSteps.asScala.toList match {
      case (janusGraphStep: JanusGraphStep[_, _]) :: Nil =>
        // A null graph-centric query becomes None and is reported as a traversal that doesn't use
        // an index.
        Option(janusGraphStep.buildGlobalGraphCentricQuery())
          .map { graphCentricQuery =>
            val indexQuery = graphCentricQuery.getIndexQuery
            if (indexQuery.isFitted) {
              // Only the first sub-query of the joint query is serialised, using the index
              // information looked up under "search" and then "global".
              val firstIndexQuery = indexQuery.getBackendQuery.asInstanceOf[JointIndexQuery].getQuery(0)
              val indexSerializer = tx.getGraph.getIndexSerializer
              val information     = indexSerializer.getIndexInfoRetriever(tx).get("search").get("global")
              val condition       = firstIndexQuery.getMixedQuery.getCondition
              Success(ESQuery.fromMap(elasticSearchIndex.getFilter(condition, information)))
            } else Failure(new IllegalArgumentException(s"The index query doesn't fit the traversal: ${indexQuery.getProfiler}"))
          }
          .getOrElse(Failure(new IllegalArgumentException(s"The traversal doesn't use index: ${TraversalPrinterDefs(traversal).printByteCode}")))
      case _ =>
        Failure(
          new IllegalArgumentException(s"The traversal wasn't optimised into a simple JanusGraphStep: ${TraversalPrinterDefs(traversal).printByteCode}")
        )
    }
  }

  override def buildQuery(indexQuery: IndexQuery, publicProperties: PublicProperties)(implicit graph: Graph): Try[ESQuery] = {
    val indexQueryFilter = indexQuery.filter(graph)
    val query: Try[ESQuery] =
      // With no labels, no label constraint is added. One label is ANDed as a _label match, and
      // several labels are ANDed as an OR of _label matches.
      if (indexQuery.labels.isEmpty) buildSubQuery(indexQueryFilter)
      else
        buildSubQuery(indexQueryFilter).map { subQuery =>
          if (indexQuery.labels.isEmpty) subQuery
          else if (indexQuery.labels.sizeIs == 1) ESQuery.and(subQuery, ESQuery.`match`("_label", indexQuery.labels.head))
          else {
            val labelFilter = ESQuery.or(indexQuery.labels.map(label => ESQuery.`match`("_label", label)): _*)
            ESQuery.and(subQuery, labelFilter)
          }
        }
    logger.trace(s"Building query from labels ${indexQuery.labels} and filters $indexQueryFilter => $query")
    // The fold stops at the first failure and skips the remaining sort fields. Each field must be
    // a known public property whose sort is a FieldPropertyOrder.
    indexQuery
      .sort
      .fieldOrder
      .foldLeft(query) {
        case (Success(q), (field, order)) =>
          publicProperties.get(field, indexQuery.traversalType) match {
            case Some(p) if p.sort.isInstanceOf[FieldPropertyOrder] =>
              val f = p.sort.asInstanceOf[FieldPropertyOrder].fieldName
              // Full-text properties sort on the suffixed field, so a full-text field "title"
              // sorts on "title__STRING".
              if (p.indexType == IndexType.fullText)
                Success(q.addSort(s"${f}__STRING" -> order.toString()).addProperties(p))
              else
                Success(q.addSort(f -> order.toString()).addProperties(p))
            case Some(_) => Failure(new IllegalArgumentException(s"Sort on the property $field cannot be optimised"))
            case None    => Failure(new IllegalArgumentException(s"The property $field doesn't exist, it cannot be used to sort the result"))
          }
        case (failure: Failure[_], _) => failure
      }
      .map { sortedQuery =>
        // Paging is applied only when both bounds exist and from <= to. For example, from 10 and
        // to 30 give offset 10 and size 20, while to < from gives no paging.
        val range: Option[(Long, Long)] = indexQuery
          .from
          .flatMap(f => indexQuery.to.withFilter(t => f <= t).map(t => (f, t - f)))
        // track_total_hits is added only when withTotal is set, and _source is always disabled.
        // Scrolling is turned off whenever a range is applied.
        When(sortedQuery)
          .merge(range) { case (q, (from, size)) => q.withFrom(from.toInt).withSize(size.toInt) }
          .when(indexQuery.withTotal)(_.addExtra(Json.obj("track_total_hits" -> JsTrue)))
          .addExtra(Json.obj("_source" -> JsFalse))
          .when(range.isDefined)(_.disableScroll)
      }
  }

  /**
   * Recursively turns a filter tree into a query. For AND and OR nodes, the first child failure
   * fails the node.
   */
  def buildSubQuery(filter: InputFilter): Try[ESQuery] =
    filter match {
      case AndFilter(subFilters, isNegate)         => negate(isNegate, subFilters.toTry(buildSubQuery).map(ESQuery.and))
      case OrFilter(subFilters, isNegate)          => negate(isNegate, subFilters.toTry(buildSubQuery).map(ESQuery.or))
      // The extractor case must come first. An id that can't be encoded matches no document, so
      // the plain filter becomes matchNone and its negation becomes matchAll.
      case IdFilter(VertexIdToEsId(esId), isNegate) => negate(isNegate, Success(ESQuery.idsQuery(esId)))
      case IdFilter(_, false)                      => Success(ESQuery.matchNone)
      case IdFilter(_, _)                          => Success(ESQuery.matchAll)
      case f: IsDefinedFilter                      => f.property.searchTransformer(this).buildSubQuery(f)
      // YesNoFilter(true) maps to matchAll and YesNoFilter(false) maps to matchNone.
      case YesNoFilter(true)                       => Success(ESQuery.matchAll)
      case YesNoFilter(false)                      => Success(ESQuery.matchNone)
      // This guard must precede the general PredicateFilter case, or non-indexed properties would
      // reach their transformer.
      case f: PredicateFilter if f.property.indexType == IndexType.none =>
        Failure(new IllegalArgumentException(s"Unsupported filter on non-indexed property: ${f.property.propertyName}"))
      case f: PredicateFilter => f.property.searchTransformer(this).buildSubQuery(f)
      // Equality on _id is rewritten as an IdFilter, and neq is handled by flipping the negation
      // flag. Any other comparison on _id fails.
      case BasicFilter("_id", predicate, isNegate) =>
        predicate.getBiPredicate match {
          case Compare.eq  => buildSubQuery(IdFilter(EntityId(predicate.getValue), isNegate))
          case Compare.neq => buildSubQuery(IdFilter(EntityId(predicate.getValue), !isNegate))
          case bp          => Failure(new IllegalArgumentException(s"Unsupported predicate for the field _id ($bp)"))
        }
      case BasicFilter(fieldName, predicate, isNegate) => negate(isNegate, ESQuery.predicateQuery(fieldName, predicate))
      case BasicExistenceFilter(fieldName, isNegate)   => negate(isNegate, Success(ESQuery.exist(fieldName)))
      case _                                           => Failure(new IllegalArgumentException(s"Unsupported filter: $filter (${filter.getClass})"))
    }

  /**
   * Field-backed properties become an exists query. Keyword properties are answered without
   * looking at the data: matchAll, or matchNone when negated.
   */
  override def buildSubQuery(isDefinedFilter: IsDefinedFilter): Try[ESQuery] = {
    val filter = isDefinedFilter.property.filter
    filter match {
      case f: FieldPropertyFilter[_] =>
        negate(isDefinedFilter.isNegate, Success(ESQuery.exist(f.fieldName).addProperties(isDefinedFilter.property)))
      case _: KeywordPropertyFilter[_] if isDefinedFilter.isNegate => Success(ESQuery.matchNone)
      case _: KeywordPropertyFilter[_]                             => Success(ESQuery.matchAll)
      case _ => Failure(new IllegalArgumentException(s"Unsupported field for IsDefinedFilter: $filter (${filter.getClass})"))
    }
  }

  protected def isFullTextPredicate(predicate: P[_]): Boolean = predicate.getBiPredicate.isInstanceOf[FullTextPredicate]

  /**
   * A connective predicate qualifies only if every nested predicate is eq, neq, within or without.
   */
  private def isSuitablePredicateForId(predicate: P[_]): Boolean =
    predicate match {
      case connective: ConnectiveP[_] => connective.getPredicates.asScala.forall(isSuitablePredicateForId)
      case p =>
        p.getBiPredicate match {
          case Compare.eq | Compare.neq           => true
          case Contains.within | Contains.without => true
          case _                                  => false
        }
    }

  /**
   * Case order matters: the filter type is checked first, then indexScript, then the _id path. For
   * a full-text field "description", eq targets "description__STRING", while a FullTextPredicate
   * targets "description".
   */
  protected def getFieldName(property: PublicProperty, path: PropertyPath, predicate: P[_]): Try[String] =
    property.filter match {
      case f: FieldPropertyFilter[_] =>
        val fieldName = f.fieldName
        if (property.indexType == IndexType.fullText && !isFullTextPredicate(predicate)) Success(s"${fieldName}__STRING")
        else Success(fieldName)
      case f: MappedPropertyFilter[_, _]          => Success(f.fieldName)
      case f: MappedPredicatePropertyFilter[_, _] => Success(f.fieldName)
      case _: KeywordPropertyFilter[_]            => Success("all")
      case f if property.indexScript.isDefined    => Success(property.propertyName)
      case f if path == PropertyPath(Seq("_id")) && isSuitablePredicateForId(predicate) => Success("_id")
      case f =>
        Failure(
          new IllegalArgumentException(s"Unsupported property ${property.propertyOwner.name}/${property.propertyName} for filter: $f (${f.getClass})")
        )
    }

  /**
   * A MappedPropertyFilter converts the predicate value before JSON encoding. The _id path flag is
   * passed to the encoder.
   */
  protected def getFieldValue(property: PublicProperty, path: PropertyPath, predicate: P[_]): JsValue = {
    val value = property.filter match {
      case f: MappedPropertyFilter[_, _] => f.asInstanceOf[MappedPropertyFilter[Any, Any]].f(predicate.getValue)
      case _                             => predicate.getValue
    }
    ESQuery.toJson(value, path == PropertyPath("_id"))
  }

  /**
   * When the encoded value is not a JSON string, the raw predicate value's toString is used.
   */
  private def getStringFieldValue(property: PublicProperty, path: PropertyPath, predicate: P[_]): String =
    getFieldValue(property, path, predicate) match {
      case JsString(s) => s
      case _           => predicate.getValue.toString
    }

  override def buildSubQuery(filter: PredicateFilter): Try[ESQuery] = {
    val predicate = filter.predicate
    // The value is lazy, so it is computed only for keyword filters or when predicateQuery reads
    // it.
    lazy val stringValue: String = getStringFieldValue(filter.property, filter.propertyPath, predicate)

    // For keyword properties, a value like "~42" becomes an ids query. Any other value becomes a
    // text search with wildcard support.
    if (filter.property.filter.isInstanceOf[KeywordPropertyFilter[_]]) {
      stringValue match {
        case VertexIdToEsId(esId) => negate(filter.isNegate, Success(ESQuery.idsQuery(esId)))
        case _                    => negate(filter.isNegate, Success(convertWildcardsToRegex(stringValue)))
      }
    } else {
      val esPredicate = predicate match {
        // Children of AndP and OrP are built with isNegate false, so the negation is applied once
        // to the combined query below.
        case and: AndP[_] => and.getPredicates.asScala.toTry(p => buildSubQuery(filter.copy(predicate = p, isNegate = false))).map(ESQuery.and)
        case or: OrP[_]   => or.getPredicates.asScala.toTry(p => buildSubQuery(filter.copy(predicate = p, isNegate = false))).map(ESQuery.or)
        case p =>
          // The predicate is rewritten before the field name and value are derived, so both use
          // the transformed predicate.
          val predicate = filter.property.filter match {
            case f: MappedPredicatePropertyFilter[_, _] =>
              f.asInstanceOf[MappedPredicatePropertyFilter[Any, Any]].transform(graph, p).asInstanceOf[P[AnyRef]]
            case _ => p
          }
          val value = getFieldValue(filter.property, filter.propertyPath, predicate)
          getFieldName(filter.property, filter.propertyPath, predicate)
            .flatMap(fieldName => ESQuery.predicateQuery(fieldName, predicate.getBiPredicate, value, stringValue))
            .map(q => q.addProperties(filter.property))
      }
      negate(filter.isNegate, esPredicate)
    }
  }

  /**
   * A value without "*" becomes a single match on "all". Otherwise the value is split on
   * characters other than letters, digits, À-ú, "*" and ".", and tokens that are blank or only
   * stars are dropped. Starred tokens become lowercase regexps with dots escaped and "*" turned
   * into ".*". All token queries are ANDed, so "foo* bar" gives regexp "foo.*" AND match "bar".
   */
  private def convertWildcardsToRegex(stringValue: String): ESQuery =
    if (!stringValue.contains("*")) ESQuery.`match`("all", stringValue)
    else {
      val words = stringValue
        .split("[^a-zA-Z0-9À-ú*.]+")
        .toList
        .filterNot(_.matches("[*]+"))
        .filterNot(_.isBlank)
      val wordsQueries = words.map { s =>
        if (s.contains("*"))
          ESQuery
            .regexp("all", s.replaceAll("\\.", "\\\\.").replaceAll("\\*", ".*").toLowerCase)
        else ESQuery.`match`("all", s)
      }
      ESQuery.and(wordsQueries: _*)
    }

  /**
   * Wraps a successful query in a not query and passes failures through unchanged.
   */
  def negate(isNegate: Boolean, query: Try[ESQuery]): Try[ESQuery] =
    if (isNegate) query.map(q => ESQuery.not(q)) else query
}
