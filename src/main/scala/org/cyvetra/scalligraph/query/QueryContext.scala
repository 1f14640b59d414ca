package org.cyvetra.scalligraph.query

import org.cyvetra.scalligraph.auth.AuthContext
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}
import play.api.libs.json.JsValue

import scala.concurrent.{ExecutionContext, Future}
import scala.util.Try

/**
  * Runs index queries and aggregations on an index engine whose requests are of type Q.
  */
trait QueryContext[Q] {
  def directSearchBuilder: DirectSearchBuilder[Q]

  /**
    * The vertices that the query selects, transformed by its transform, and their count when the
    * query asks for it.
    */
  def executeQuery(indexQuery: IndexQuery, publicProperties: PublicProperties)(
      implicit graph: Graph,
      authContext: AuthContext
  ): Try[(Traversal.Unk, Option[Long])]

  /**
    * The result of each aggregation on the vertices that the query selects.
    */
  def executeQuery(indexQuery: IndexQuery, aggregations: Seq[Aggregation], publicProperties: PublicProperties)(
      implicit graph: Graph
  ): Try[Seq[(Aggregation, JsValue)]]

  /**
    * The result of each aggregation on the vertices that its own query selects.
    */
  def executeQuery(aggregations: Seq[(IndexQuery, Aggregation)], publicProperties: PublicProperties)(
      implicit graph: Graph
  ): Try[Seq[(Aggregation, JsValue)]]

  def executeQueryAsync(indexQuery: IndexQuery, aggregations: Seq[Aggregation], publicProperties: PublicProperties)(
      implicit graph: Graph,
      ec: ExecutionContext
  ): Future[Seq[(Aggregation, JsValue)]]
}

/**
  * Turns queries and filters into requests of type Q for the index engine.
  */
trait DirectSearchBuilder[Q] {

  /**
    * The request that selects what the traversal selects, when the index answers it alone.
    */
  def buildQuery(traversal: Traversal[_, _, _]): Try[Q]

  /**
    * The request of an index query: its labels, filter, sort, page and total.
    */
  def buildQuery(indexQuery: IndexQuery, publicProperties: PublicProperties)(implicit graph: Graph): Try[Q]

  def buildSubQuery(filter: InputFilter): Try[Q]
  def buildSubQuery(isDefinedFilter: IsDefinedFilter): Try[Q]
  def buildSubQuery(filter: PredicateFilter): Try[Q]
}
