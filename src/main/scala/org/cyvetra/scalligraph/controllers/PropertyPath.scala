package org.cyvetra.scalligraph.controllers

/**
  * The path of a property, its dot-separated names: "owner.name" is PropertyPath(Seq("owner", "name")).
  */
case class PropertyPath(segments: Seq[String]) {
  override def toString: String = segments.mkString(".")
}

object PropertyPath {
  def apply(path: String): PropertyPath = PropertyPath(path.split('.').toSeq)
}
