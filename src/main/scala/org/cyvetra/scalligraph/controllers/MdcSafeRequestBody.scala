package org.cyvetra.scalligraph.controllers

import org.slf4j.MDC
import sttp.capabilities.pekko.PekkoStreams
import sttp.tapir.RawBodyType
import sttp.tapir.model.ServerRequest
import sttp.tapir.server.interpreter.{RawValue, RequestBody}

import scala.concurrent.{ExecutionContext, Future, Promise}

/**
 * Reads request bodies through `raw`. The raw future may complete on a stream thread that has no
 * logging MDC, so the future returned here is completed with the MDC of the thread that asked for
 * the body; an execution context that captures the MDC when a task is scheduled (such as
 * ActionExecutionContext) hands it on to the continuations.
 */
class MdcSafeRequestBody(raw: RequestBody[Future, PekkoStreams])(ec: ExecutionContext) {

  def toRaw[R](serverRequest: ServerRequest, bodyType: RawBodyType[R], maxBytes: Option[Long]): Future[RawValue[R]] =
    withCallerMdc(raw.toRaw(serverRequest, bodyType, maxBytes))

  /**
   * The stream is returned unread, so there is no continuation to carry the MDC to.
   */
  def toStream(serverRequest: ServerRequest, maxBytes: Option[Long]): PekkoStreams.BinaryStream =
    raw.toStream(serverRequest, maxBytes).asInstanceOf[PekkoStreams.BinaryStream]

  private def withCallerMdc[A](future: Future[A]): Future[A] = {
    val captured = MDC.getCopyOfContextMap
    val promise  = Promise[A]()
    future.onComplete { result =>
      val previous = MDC.getCopyOfContextMap
      if (captured == null) MDC.clear() else MDC.setContextMap(captured)
      try promise.complete(result)
      finally if (previous == null) MDC.clear() else MDC.setContextMap(previous)
    }(ec)
    promise.future
  }
}
