package org.cyvetra.scalligraph.query

import org.apache.http.entity.{ByteArrayEntity, ContentType}
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import org.elasticsearch.client.{Request, RestClient}
import org.janusgraph.util.encoding.LongEncoding
import play.api.libs.json.{JsObject, JsValue, Json}

import java.nio.charset.StandardCharsets
import scala.annotation.tailrec

/**
  * All the hits of a search on indexName, read page after page through the scroll API (each page
  * kept alive for keepAlive), then the scroll is cleared.
  */
class ScrolledSearch(restClient: RestClient, indexName: String, keepAlive: String, query: JsObject)(implicit graph: Graph) {

  private def send(method: String, endpoint: String, body: JsObject): JsValue = {
    val request = new Request(method, endpoint)
    request.setEntity(new ByteArrayEntity(body.toString.getBytes(StandardCharsets.UTF_8), ContentType.APPLICATION_JSON))
    val response = ElasticsearchQueryContext.catchUnsupportedQuery(restClient.performRequest(request))
    Json.parse(response.getEntity.getContent)
  }

  private def hitIds(page: JsValue): Seq[EntityId] =
    (page \ "hits" \ "hits").as[Seq[JsValue]].map(h => EntityId(LongEncoding.decode((h \ "_id").as[String]).toString))

  private lazy val firstPage: JsValue = send("POST", s"/$indexName/_search?scroll=$keepAlive", query)

  private lazy val ids: Seq[EntityId] = {
    @tailrec
    def readPages(page: JsValue, acc: Vector[EntityId]): (Vector[EntityId], Option[String]) = {
      val scrollId = (page \ "_scroll_id").asOpt[String]
      val pageIds  = hitIds(page)
      if (pageIds.isEmpty || scrollId.isEmpty) (acc, scrollId)
      else readPages(send("POST", "/_search/scroll", Json.obj("scroll" -> keepAlive, "scroll_id" -> scrollId.get)), acc ++ pageIds)
    }
    val (allIds, lastScrollId) = readPages(firstPage, Vector.empty)
    lastScrollId.foreach(id => send("DELETE", "/_search/scroll", Json.obj("scroll_id" -> id)))
    allIds
  }

  /**
    * The number of hits that Elasticsearch reports (a lower bound beyond 10000 unless the query
    * tracks the total hits).
    */
  lazy val total: Long = (firstPage \ "hits" \ "total" \ "value").asOpt[Long].getOrElse(0L)

  /**
    * The vertices of the hits, in their order.
    */
  lazy val traversal: Traversal.Identity[Vertex] = if (ids.isEmpty) graph.empty else graph.VV(ids: _*)
}
