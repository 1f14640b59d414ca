package org.cyvetra.scalligraph.traversal

import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.models.Database
import org.apache.tinkerpop.gremlin.structure.{Vertex, Graph => TinkerGraph}

/**
 * A transaction on a database: `underlying` is the TinkerPop graph of that transaction.
 */
trait Graph {
  def db: Database
  def underlying: TinkerGraph

  /**
   * The vertices of these ids, in this order (every vertex when no id is given).
   */
  def VV(ids: EntityId*): Traversal.Identity[Vertex] =
    Traversal.identity(underlying.traversal().V(ids.map(id => java.lang.Long.valueOf(id.value)): _*))

  /**
   * A traversal of no vertex.
   */
  def empty: Traversal.Identity[Vertex] = Traversal.identity(underlying.traversal().inject[Vertex]())
}

class GraphWrapper(val db: Database, val underlying: TinkerGraph) extends Graph
