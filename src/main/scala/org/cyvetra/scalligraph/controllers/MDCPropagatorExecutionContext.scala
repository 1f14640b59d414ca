package org.cyvetra.scalligraph.controllers

import org.slf4j.MDC

object MDCPropagatorExecutionContext {

  /**
   * Captures the MDC of the calling thread; the runnable runs the body with that MDC and restores
   * the MDC of the thread that runs it afterwards.
   */
  def withMdcCaptured(body: => Unit): Runnable = {
    val captured = MDC.getCopyOfContextMap
    () => {
      val previous = MDC.getCopyOfContextMap
      if (captured == null) MDC.clear() else MDC.setContextMap(captured)
      try body
      finally if (previous == null) MDC.clear() else MDC.setContextMap(previous)
    }
  }
}
