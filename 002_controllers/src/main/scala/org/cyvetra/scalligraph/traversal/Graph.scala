package org.cyvetra.scalligraph.traversal

import org.cyvetra.scalligraph.models.Database
import org.apache.tinkerpop.gremlin.structure.{Graph => TinkerGraph}

/**
 * A transaction on a database: `underlying` is the TinkerPop graph of that transaction.
 */
trait Graph {
  def db: Database
  def underlying: TinkerGraph
}

class GraphWrapper(val db: Database, val underlying: TinkerGraph) extends Graph
