/*
 * Runs graph index queries and aggregations directly against the Elasticsearch index behind a
 * JanusGraph transaction. The companion object builds a context only when the graph wraps a
 * StandardJanusGraphTx whose "search" index backend is an ElasticSearchIndex. It also turns
 * Elasticsearch errors about runtime_mappings into UnsupportedQuery. The class reaches the
 * low-level REST client and the index name by reflection on private fields, then sends POST
 * _search requests. Hit queries map the returned document ids back to graph vertices. Aggregation
 * requests are sent with size 0, and their results are paired back with the aggregations that
 * produced them, either synchronously or through a promise-backed async call.
 */
package org.cyvetra.scalligraph.query

import kamon.Kamon
import org.apache.http.entity.{ByteArrayEntity, ContentType}
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.elasticsearch.client._
import org.janusgraph.diskstorage.es.ElasticSearchIndex
import org.janusgraph.graphdb.transaction.StandardJanusGraphTx
import org.janusgraph.util.encoding.LongEncoding
import org.cyvetra.elasticsearch.client.ESQuery
import org.cyvetra.scalligraph._
import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.janus.JanusDatabase
import org.cyvetra.scalligraph.traversal.{Graph, GraphWrapper, Traversal, TraversalOps}
import org.cyvetra.scalligraph.utils.Tracing
import play.api.libs.json._
import play.api.Logger

import java.lang.reflect.Field
import java.nio.charset.StandardCharsets
import scala.concurrent.{ExecutionContext, Future, Promise}
import scala.jdk.CollectionConverters._
import scala.util.{Failure, Success, Try}

object ElasticsearchQueryContext extends TraversalOps {
  lazy val logger: Logger = Logger(getClass)

  // Detects Elasticsearch errors raised because runtime_mappings are not supported
  private object RuntimeMappingsError {
    /**
     * A Throwable matches only if it is a ResponseException whose body parses as JSON and whose
     * error.reason equals this exact message. A body that cannot be parsed, or any other reason,
     * gives None, so the error is not translated.
     */
    def unapply(e: Throwable): Option[Throwable] = e match {
      case responseException: ResponseException =>
        Try(Json.parse(responseException.getResponse.getEntity.getContent))
          .fold(
            _ => None,
            errorBody => {
              val reason = (errorBody \ "error" \ "reason").asOpt[String]
              if (reason.contains("Unknown key for a START_OBJECT in [runtime_mappings].")) Some(e) else None
            }
          )
      case _ => None
    }
  }

  /**
   * This succeeds only for a GraphWrapper around a StandardJanusGraphTx. Every other shape fails
   * with an IllegalStateException naming the class found, so apply returns a Failure instead of
   * throwing.
   */
  private def getGraphTx(implicit graph: Graph): Try[StandardJanusGraphTx] =
    graph match {
      case gw: GraphWrapper =>
        gw.underlying match {
          case tx: StandardJanusGraphTx => Success(tx)
          case other                    => Failure(new IllegalStateException(s"The graph traversal is not a StandardJanusGraphTx (${other.getClass})"))
        }
      case _ => Failure(new IllegalStateException(s"The graph is not a GraphWrapper (${graph.getClass})"))
    }
  private def getElasticSearchIndex(tx: StandardJanusGraphTx): Try[ElasticSearchIndex] =
    // This reads the index backend registered under "search". Any other engine type, or no entry
    // at all, falls to the second case and gives a Failure.
    tx.getGraph.getBackend.getIndexInformation.get("search") match {
      case ei: ElasticSearchIndex => Success(ei)
      case _                      => Failure(new IllegalStateException("The index engine is not Elasticsearch"))
    }

  /**
   * The transaction lookup must succeed before the index lookup runs, and the first Failure
   * short-circuits the whole for-comprehension.
   */
  def apply(implicit graph: Graph): Try[ElasticsearchQueryContext] =
    for {
      tx <- getGraphTx
      ei <- getElasticSearchIndex(tx)
    } yield new ElasticsearchQueryContext(tx, ei)

  implicit class GraphOps(graph: Graph) {
    def getQueryContext(): Try[ElasticsearchQueryContext] = ElasticsearchQueryContext(graph)
  }

  /**
    * Execute the response and catch unsupported query errors
    */
  def catchUnsupportedQuery(response: => Response): Response =
    // recoverTotal rethrows in both branches, so callers get an exception rather than a Try. A
    // runtime_mappings rejection surfaces as UnsupportedQuery, and every other error is rethrown
    // unchanged.
    Try(response).recoverTotal {
      case RuntimeMappingsError(_) => throw UnsupportedQuery("runtime mappings")
      case error                   => throw error
    }

  /**
    * If the future fails with an unsupported query error, transforms it into the `UnsupportedQuery` exception
    */
  val catchUnsupportedQuery: PartialFunction[Throwable, Future[Response]] = {
    // This is meant for recoverWith. Failures it does not match fall outside the partial function,
    // so the future keeps its original error.
    case RuntimeMappingsError(_) => Future.failed(UnsupportedQuery("runtime mappings"))
  }
}

class ElasticsearchQueryContext(val tx: StandardJanusGraphTx, val elasticSearchIndex: ElasticSearchIndex)(implicit val graph: Graph)
    extends QueryContext[ESQuery]
    with TraversalOps {
  lazy val logger: Logger = Logger(getClass)
  import ElasticsearchQueryContext.catchUnsupportedQuery
  private val db                 = graph.db.asInstanceOf[JanusDatabase]
  /**
   * The RestClient is reached through two private fields: "client" on the index, then "delegate"
   * on that client. If either field is absent, construction throws.
   */
  private val clientField: Field = elasticSearchIndex.getClass.getDeclaredField("client")
  clientField.setAccessible(true)
  private val client = clientField.get(elasticSearchIndex)
  private val delegateField: Field =
    client.getClass.getDeclaredField("delegate")
  delegateField.setAccessible(true)
  private[query] val restClient: RestClient = delegateField
    .get(client)
    .asInstanceOf[RestClient]

  private val indexNameField: Field = elasticSearchIndex.getClass.getDeclaredField("indexName")
  indexNameField.setAccessible(true)
  /**
   * The index name is the private base name, then "_", then the database's global index name. For
   * example, "janusgraph" and "global" give "janusgraph_global", and every request in this class
   * targets it.
   */
  protected val indexName: String = indexNameField.get(elasticSearchIndex).asInstanceOf[String] + "_" + db.globalIndexName

  override val directSearchBuilder: ElasticsearchSearchBuilder = new ElasticsearchSearchBuilder(restClient, indexName, tx, elasticSearchIndex, graph)

  private def buildRequest(body: JsValue): Request = {
    val request = new Request("POST", s"/$indexName/_search")
    logger.debug(s"Sending to Elasticsearch the query: POST /$indexName/_search\n${Json.prettyPrint(body)}")
    // Add the body to the span if debug is enabled
    if (logger.isDebugEnabled) {
      Kamon
        .currentSpan()
        .tag("es.request", body.toString)
        .tag("es.hosts", restClient.getNodes.asScala.map(_.getHost.toHostString).mkString(","))
    }
    // The body is serialized once to UTF-8 bytes and tagged as application/json.
    request.setEntity(new ByteArrayEntity(body.toString.getBytes(StandardCharsets.UTF_8), ContentType.APPLICATION_JSON))
    request
  }

  private[query] def executeRequest(body: JsValue): JsValue =
    Tracing.span("es:executeRequest") {
      val request = buildRequest(body)
      val response =
        // This is a blocking call, and a runtime_mappings rejection is thrown here as
        // UnsupportedQuery.
        catchUnsupportedQuery(restClient.performRequest(request))
      Json.parse(response.getEntity.getContent)
    }

  private def executeRequestAsync(body: JsValue)(implicit ec: ExecutionContext): Future[JsValue] =
    Tracing.span("es:executeRequestAsync") {
      // The listener completes the promise from the client's callback. recoverWith runs before the
      // map, so only request failures are translated; a JSON parse error is not.
      val promise = Promise[Response]()
      val request = buildRequest(body)
      restClient.performRequestAsync(request, new PromiseResponseListener(promise))
      promise
        .future
        .recoverWith(catchUnsupportedQuery)
        .map(response => Json.parse(response.getEntity.getContent))
    }

  override def executeQuery(
      indexQuery: IndexQuery,
      publicProperties: PublicProperties
  )(
      implicit graph: Graph,
      authContext: AuthContext
  ): Try[(Traversal.Unk, Option[Long])] =
    // The total is kept only when indexQuery.withTotal is set, and the vertex traversal goes
    // through the index query's own transform.
    directSearchBuilder
      .buildQuery(indexQuery, publicProperties)
      .map(executeQuery)
      .map {
        case (traversal, total) =>
          (indexQuery.transform(traversal), Option.when(indexQuery.withTotal)(total))
      }

  private def executeQuery(query: ESQuery)(implicit graph: Graph): (Traversal.Identity[Vertex], Long) = {
    logger.trace(s"Executing query $query")
    // A query that needs scrolling is delegated to ScrolledSearch with a five-minute keep-alive.
    // Otherwise one page is fetched and its hits become vertex ids.
    if (query.needScroll()) {
      val s = new ScrolledSearch(restClient, indexName, "5m", query.toJson)
      s.traversal -> s.total
    } else {
      val request = buildRequest(query.toJson)
      val (total, ids) = parseResponse(catchUnsupportedQuery(restClient.performRequest(request)))
      // No hits on this page gives an empty traversal with the total that the response reported.
      if (ids.isEmpty)
        graph.empty -> total
      else
        graph.VV(ids: _*) -> total
    }
  }

  private def parseResponse(response: Response): (Long, List[EntityId]) = {
    val body = Json.parse(response.getEntity.getContent)
    val hits = (body \ "hits" \ "hits")
      .as[List[JsValue]]
    val ids = hits
      .map(h => EntityId(LongEncoding.decode((h \ "_id").as[String]).toString))
    // If hits.total.value is absent, the total becomes 0 rather than failing.
    val total = (body \ "hits" \ "total" \ "value").asOpt[Long].getOrElse(0L)
    total -> ids
  }

  /**
    * Execute an index query and return a list of aggregation name with aggregation report
    *
    * @param indexQuery   query on an index
    * @param aggregations aggregations to compute
    */
  override def executeQuery(
      indexQuery: IndexQuery,
      aggregations: Seq[Aggregation],
      publicProperties: PublicProperties
  )(implicit graph: Graph): Try[Seq[(Aggregation, JsValue)]] =
    // The request body and the aggregation list are built together, so the response is read with
    // the same aggregations that shaped it.
    for {
      (request, esAggs) <- buildRequest(indexQuery, aggregations, publicProperties)
    } yield readResponse(executeRequest(request), esAggs)

  /**
    * Execute an index query and return a list of aggregation name with aggregation report
    *
    * @param aggregations list of index query and aggregation
    */
  override def executeQuery(
      aggregations: Seq[(IndexQuery, Aggregation)],
      publicProperties: PublicProperties
  )(implicit graph: Graph): Try[Seq[(Aggregation, JsValue)]] =
    for {
      // Each aggregation uses its own query's traversal type and is narrowed by that query's
      // filter. The body is built with no top-level query, so one request carries several
      // differently filtered aggregations.
      esAggs <- aggregations.toTry {
        case (q, a) =>
          ElasticsearchAggregation(a, publicProperties, q.traversalType)
            .map(_.addFilter(q.filter(graph)))
      }
      aggs <- esAggs.toTry(_.buildQuery(this))
    } yield readResponse(executeRequest(buildRequestBody(None, aggs)), esAggs)

  override def executeQueryAsync(
      indexQuery: IndexQuery,
      aggregations: Seq[Aggregation],
      publicProperties: PublicProperties
  )(implicit graph: Graph, ec: ExecutionContext): Future[Seq[(Aggregation, JsValue)]] =
    for {
      (request, esAggs) <- Future(buildRequest(indexQuery, aggregations, publicProperties))
        .flatMap(Future.fromTry)
      response <- executeRequestAsync(request)
    } yield readResponse(response, esAggs)

  def buildRequest(
      indexQuery: IndexQuery,
      aggregations: Seq[Aggregation],
      publicProperties: PublicProperties
  ): Try[(JsObject, Seq[ElasticsearchAggregation])] =
    for {
      // Aggregations are resolved before the query is built, and each aggregation's query is then
      // built against this context.
      esAggs <- ElasticsearchAggregation(aggregations, publicProperties, indexQuery.traversalType)
      query  <- directSearchBuilder.buildQuery(indexQuery, publicProperties)
      aggs   <- esAggs.toTry(_.buildQuery(this))
    } yield buildRequestBody(Some(query), aggs) -> esAggs

  private def buildRequestBody(query: Option[ESQuery], aggs: Seq[ESQuery]): JsObject =
    // size: 0 -> result.hits.hits array will be empty
    ESQuery.traverse(aggs ++ query, _.headOption).withSize(0).toJson

  private def readResponse(response: JsValue, aggregations: Seq[ElasticsearchAggregation]): Seq[(Aggregation, JsValue)] = {
    logger.debug(s"Elasticsearch response:\n$response")
    // If the response has no "aggregations" key, the data is an empty object, so each aggregation
    // parses from nothing here instead of failing.
    val data = (response \ "aggregations").asOpt[JsObject].getOrElse(JsObject.empty)
    // Results keep the input order, and each result is keyed by the Aggregation it was built from.
    aggregations.map(agg => agg.originAggregation -> agg.parseResponse(data))
  }
}

class PromiseResponseListener(promise: Promise[Response]) extends ResponseListener {
  /**
   * The client's success and failure callbacks are bridged to the promise, which each one
   * completes.
   */
  override def onSuccess(response: Response): Unit = promise.success(response)
  override def onFailure(exception: Exception): Unit = promise.failure(exception)
}
