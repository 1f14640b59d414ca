package org.cyvetra.scalligraph.controllers

import org.apache.pekko.actor.Cancellable
import play.api.Logger
import play.api.mvc.{RequestHeader, Result}

object EntrypointUtils {
  private lazy val logger: Logger = Logger("org.cyvetra.scalligraph.controllers.Entrypoint")

  /**
   * Cancels the slow-request log if it has not run yet, then logs the request with its status and
   * duration.
   */
  def logRequestResult(request: RequestHeader, result: Result, startTime: Long, slowRequestLog: Option[Cancellable]): Unit = {
    slowRequestLog.foreach(_.cancel())
    val duration = System.currentTimeMillis() - startTime
    val size     = result.body.contentLength.fold("")(l => s" $l bytes")
    logger.info(s"${request.remoteAddress} ${request.method} ${request.uri} took ${duration}ms and returned ${result.header.status}$size")
  }
}
