package org.cyvetra.scalligraph.utils

import kamon.Kamon

object Tracing {

  /**
   * Runs body in a Kamon span named name; a span around a Future ends when the Future completes.
   */
  def span[A](name: String)(body: => A): A = Kamon.span(name)(body)
}
