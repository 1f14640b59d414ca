package org.cyvetra.scalligraph.traversal

import org.apache.tinkerpop.gremlin.process.traversal.dsl.graph.GraphTraversal

/**
  * A TinkerPop traversal (`raw`) whose elements of graph type G stand for values of domain type D,
  * through the converter C.
  */
class Traversal[D, G, C <: G => D](val raw: GraphTraversal[_, G], val converter: C)

object Traversal {
  type Identity[T] = Traversal[T, T, T => T]
  type Unk         = Traversal[_, _, _]

  def identity[T](raw: GraphTraversal[_, T]): Identity[T] = new Traversal[T, T, T => T](raw, t => t)
}

/**
  * Mixed in by the classes that work on traversals.
  */
trait TraversalOps
