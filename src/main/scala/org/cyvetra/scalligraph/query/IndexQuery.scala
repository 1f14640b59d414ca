package org.cyvetra.scalligraph.query

import org.apache.tinkerpop.gremlin.process.traversal.Order
import org.apache.tinkerpop.gremlin.structure.Vertex
import org.cyvetra.scalligraph.traversal.{Graph, Traversal}

import scala.reflect.runtime.universe.Type

/**
  * A query on the index: the vertices of traversalType with one of the labels (any label when
  * there is none) that pass the filter, in the order of sort, the hits from `from` (included) to
  * `to` (excluded) when both are given, all of them otherwise, with their total when withTotal;
  * transform is applied to the vertices found.
  */
case class IndexQuery(
    traversalType: Type,
    labels: Seq[String] = Nil,
    filter: Graph => InputFilter = _ => YesNoFilter(true),
    sort: InputSort = InputSort(),
    from: Option[Long] = None,
    to: Option[Long] = None,
    withTotal: Boolean = false,
    transform: Traversal.Identity[Vertex] => Traversal.Unk = t => t
)

/**
  * Sort by the properties in turn: (property name, order).
  */
case class InputSort(fieldOrder: (String, Order)*)
