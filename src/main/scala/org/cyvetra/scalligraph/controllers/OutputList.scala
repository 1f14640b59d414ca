/*
 * Documents a streamed list for tapir: the schema is derived from a private case class whose data
 * field is a plain Seq.
 */
package org.cyvetra.scalligraph.controllers

import org.apache.pekko.stream.scaladsl.Source
import sttp.tapir.Schema

/**
 * A list answered as a stream: {"data": [...]}.
 */
case class OutputList[T](data: Source[T, Any])

object OutputList {
  implicit def schema[T](implicit dataSchema: Schema[Seq[T]]): Schema[OutputList[T]] =
    Schema.derived[OutputListSchema[T]].as[OutputList[T]]

  private case class OutputListSchema[T](data: Seq[T])
}
