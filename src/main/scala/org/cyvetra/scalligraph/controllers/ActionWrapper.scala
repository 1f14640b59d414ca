/*
 * Wraps a Play action whose body is a raw byte stream and forwards parsing, execution, its
 * execution context and Java conversion to it unchanged, so subclasses only add the tapir endpoint
 * they serve.
 */
package org.cyvetra.scalligraph.controllers

import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.controllers.EntrypointWithEndpoint.BinaryStream
import play.api.libs.streams.Accumulator
import play.api.mvc._
import play.mvc.EssentialAction
import sttp.tapir.Endpoint

import scala.concurrent._

abstract class ActionWrapper[In, Out](action: Action[BinaryStream]) extends Action[BinaryStream] {
  override def parser: BodyParser[BinaryStream]                        = action.parser
  override def apply(request: Request[BinaryStream]): Future[Result]   = action(request)
  override def apply(rh: RequestHeader): Accumulator[ByteString, Result] =
    action.apply(rh)
  override def executionContext: ExecutionContext        = action.executionContext
  override def apply(): Action[BinaryStream]             = action.apply()
  override def toString(): String                        = action.toString
  override def asJava: EssentialAction                   = action.asJava
  /**
   * Subclasses expose the endpoint whose input and output types match the wrapper's In and Out.
   */
  def endpoint: Endpoint[_, In, _, Out, _]
}
