package org.cyvetra.scalligraph.query

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.scalligraph.EntityId
import org.cyvetra.scalligraph.controllers.PropertyPath

/**
  * A condition on the vertices of a query; isNegate inverts it.
  */
trait InputFilter {

  /**
    * True when the filter lets every vertex through.
    */
  def isEmpty: Boolean = false
}

/**
  * Lets every vertex through when yes, none otherwise.
  */
case class YesNoFilter(yes: Boolean) extends InputFilter {
  override def isEmpty: Boolean = yes
}

case class AndFilter(filters: Seq[InputFilter], isNegate: Boolean = false) extends InputFilter {
  override def isEmpty: Boolean = !isNegate && filters.forall(_.isEmpty)
}

object AndFilter {
  def apply(filters: InputFilter*): AndFilter = AndFilter(filters, isNegate = false)
}

case class OrFilter(filters: Seq[InputFilter], isNegate: Boolean = false) extends InputFilter

/**
  * The vertex of this id.
  */
case class IdFilter(id: EntityId, isNegate: Boolean = false) extends InputFilter

/**
  * The vertices where the public property has a value.
  */
case class IsDefinedFilter(property: PublicProperty, isNegate: Boolean = false) extends InputFilter

/**
  * The vertices whose public property, at propertyPath, passes the predicate.
  */
case class PredicateFilter(property: PublicProperty, propertyPath: PropertyPath, predicate: P[_], isNegate: Boolean = false) extends InputFilter

/**
  * The documents whose index field passes the predicate ("_id" is the id of the vertex).
  */
case class BasicFilter(fieldName: String, predicate: P[_], isNegate: Boolean = false) extends InputFilter

/**
  * The documents that have the index field.
  */
case class BasicExistenceFilter(fieldName: String, isNegate: Boolean = false) extends InputFilter
