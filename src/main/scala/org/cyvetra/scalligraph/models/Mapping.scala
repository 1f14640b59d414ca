package org.cyvetra.scalligraph.models

import enumeratum.{Enum, EnumEntry}

/**
 * How a field of a model is kept in the graph: M is the type of the model's field, D its domain
 * type and G the type of the value stored in the graph (graphTypeClass).
 */
class Mapping[M, D, G](val graphTypeClass: Class[_], val isOptional: Boolean) {

  /**
   * The same field when it may be absent.
   */
  def optional: Mapping[Option[D], D, G] = new Mapping[Option[D], D, G](graphTypeClass, isOptional = true)
}

/**
 * Mappings of single-valued fields.
 */
object UMapping {
  val boolean: Mapping[Boolean, Boolean, java.lang.Boolean] = new Mapping(classOf[java.lang.Boolean], isOptional = false)
  val string: Mapping[String, String, String]               = new Mapping(classOf[String], isOptional = false)
  val long: Mapping[Long, Long, java.lang.Long]             = new Mapping(classOf[java.lang.Long], isOptional = false)
  val double: Mapping[Double, Double, java.lang.Double]     = new Mapping(classOf[java.lang.Double], isOptional = false)

  /**
   * An enumeratum entry is kept as its entryName.
   */
  def enumeratum[E <: EnumEntry](enumeration: Enum[E]): Mapping[E, E, String] = new Mapping(classOf[String], isOptional = false)
}
