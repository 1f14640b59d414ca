package org.cyvetra.scalligraph.query

import org.apache.tinkerpop.gremlin.process.traversal.P
import org.cyvetra.elasticsearch.client.ESQuery
import org.cyvetra.scalligraph.controllers.PropertyPath
import org.cyvetra.scalligraph.models.{IndexType, Mapping}
import org.cyvetra.scalligraph.traversal.Graph

import scala.reflect.runtime.universe.{Symbol, Type}

/**
  * A property of the vertices of propertyOwner (or of its subtypes) that queries may filter on
  * (filter), sort on (sort) and aggregate (select); the index keeps it as indexType says. With an
  * indexScript, its value is computed by that script instead of being read from the index.
  * searchTransformer and aggregationTransformer may replace the builder of its filters and its
  * aggregations.
  */
case class PublicProperty(
    propertyOwner: Symbol,
    propertyName: String,
    mapping: Mapping[_, _, _],
    indexType: IndexType.Value,
    filter: PropertyFilter,
    sort: PropertyOrder,
    select: PropertySelect,
    indexScript: Option[String] = None,
    searchTransformer: DirectSearchBuilder[ESQuery] => DirectSearchBuilder[ESQuery] = b => b,
    aggregationTransformer: ElasticsearchAggregation => ElasticsearchAggregation = a => a
)

class PublicProperties(val list: Seq[PublicProperty]) {

  /**
    * The property at path of the vertices of ownerType.
    */
  def get(path: PropertyPath, ownerType: Type): Option[PublicProperty] =
    list.find(p => PropertyPath(p.propertyName) == path && ownerType.baseClasses.contains(p.propertyOwner))

  def get(field: String, ownerType: Type): Option[PublicProperty] = get(PropertyPath(field), ownerType)
}

object PublicProperties {
  def apply(properties: PublicProperty*): PublicProperties = new PublicProperties(properties)
}

/**
  * How a filter on a property reads the index.
  */
trait PropertyFilter

/**
  * On the index field fieldName.
  */
case class FieldPropertyFilter[T](fieldName: String) extends PropertyFilter

/**
  * On the index field fieldName, with the value of the predicate mapped by f.
  */
case class MappedPropertyFilter[A, B](fieldName: String, f: A => B) extends PropertyFilter

/**
  * On the index field fieldName, with the predicate replaced by transform.
  */
case class MappedPredicatePropertyFilter[A, B](fieldName: String, transform: (Graph, P[_ <: A]) => P[B]) extends PropertyFilter

/**
  * A search of the words of the value in all the text fields of the vertex (a value "~<id>" is a
  * vertex id).
  */
case class KeywordPropertyFilter[T]() extends PropertyFilter

/**
  * The value is not a field of the index (the vertex id, a value computed by a script).
  */
case object ComputedPropertyFilter extends PropertyFilter

/**
  * How a sort on a property reads the index.
  */
trait PropertyOrder

case class FieldPropertyOrder(fieldName: String) extends PropertyOrder

case object ComputedPropertyOrder extends PropertyOrder

/**
  * Where an aggregation on a property reads its values.
  */
trait PropertySelect

case class FieldSelect(key: String) extends PropertySelect

case object ComputedSelect extends PropertySelect
