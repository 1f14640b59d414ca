package org.cyvetra.scalligraph

/**
  * The index engine cannot run the query (for example, it does not know a feature that the query
  * needs).
  */
case class UnsupportedQuery(message: String) extends GenericError("UnsupportedQuery", s"Unsupported query: $message") {
  override val status: Int = 400
}
