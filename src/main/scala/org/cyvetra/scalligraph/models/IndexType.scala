package org.cyvetra.scalligraph.models

/**
  * How a property is kept in the mixed index: `standard` as its value (keyword for a text),
  * `fullText` as analysed text plus its whole value in the `<name>__STRING` field, `none` not at
  * all.
  */
object IndexType extends Enumeration {
  val standard, fullText, none = Value
}
