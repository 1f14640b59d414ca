/*
 * Play's error handler. onClientError is given the status Play chose and answers it with the type
 * "ClientError". onServerError picks by exception class: a GenericError is logged at info level
 * with its status, and any other exception is logged at error level with its stack trace.
 */
package org.cyvetra.scalligraph

import play.api.Logger
import play.api.http.HttpErrorHandler
import play.api.libs.json.Json
import play.api.mvc.{RequestHeader, Result, Results}

import scala.concurrent.Future

/**
 * Turns errors into HTTP answers with a JSON body {"type": ..., "message": ...}: a GenericError
 * gets its own status, any other exception a 500.
 */
object ErrorHandler extends HttpErrorHandler {
  private lazy val logger: Logger = Logger(getClass)

  override def onClientError(request: RequestHeader, statusCode: Int, message: String): Future[Result] =
    Future.successful(Results.Status(statusCode)(Json.obj("type" -> "ClientError", "message" -> message)))

  override def onServerError(request: RequestHeader, exception: Throwable): Future[Result] =
    exception match {
      case e: GenericError =>
        logger.info(s"${request.method} ${request.uri} returned ${e.status}: ${e.getMessage}")
        Future.successful(Results.Status(e.status)(e.toJson))
      case e =>
        logger.error(s"${request.method} ${request.uri} failed", e)
        // The type is the exception's simple class name, for example "IllegalStateException";
        // String.valueOf turns a null message into the text "null".
        Future.successful(Results.InternalServerError(Json.obj("type" -> e.getClass.getSimpleName, "message" -> String.valueOf(e.getMessage))))
    }
}
