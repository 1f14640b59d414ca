package org.cyvetra.scalligraph

/**
 * Designates an entity either by its id or by its name.
 */
sealed trait EntityIdOrName {
  def value: String
}

object EntityIdOrName {
  def apply(value: String): EntityIdOrName = if (value.startsWith("~")) EntityId(value.tail) else EntityName(value)
}

/**
 * The id of a graph element, kept as text: `EntityId(42L).value` is "42".
 */
case class EntityId(value: String) extends EntityIdOrName {
  override def toString: String = s"~$value"
}

object EntityId {
  def apply(id: Any): EntityId = new EntityId(id.toString)
}

case class EntityName(value: String) extends EntityIdOrName {
  override def toString: String = value
}
