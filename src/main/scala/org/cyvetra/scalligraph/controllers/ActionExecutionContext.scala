package org.cyvetra.scalligraph.controllers

import scala.concurrent.ExecutionContext

/**
 * The execution context that actions run on; it keeps the logging MDC of the thread that schedules
 * a task.
 */
class ActionExecutionContext(underlying: ExecutionContext) extends ExecutionContext {
  override def execute(runnable: Runnable): Unit     = underlying.execute(MDCPropagatorExecutionContext.withMdcCaptured(runnable.run()))
  override def reportFailure(cause: Throwable): Unit = underlying.reportFailure(cause)
}
