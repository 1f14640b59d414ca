package org.cyvetra.scalligraph.controllers

import org.cyvetra.scalligraph.controllers.EntrypointWithEndpoint.BinaryStream
import org.cyvetra.scalligraph.traversal.Graph
import play.api.mvc.Action
import sttp.tapir.Endpoint

import scala.util.Try

/**
 * An action of an endpoint that does not authenticate the request.
 */
class AnonymousAction[In, Out](action: Action[BinaryStream], val endpoint: Endpoint[_, In, _, Out, _]) extends ActionWrapper[In, Out](action)

/**
 * An action of an endpoint that authenticates the request.
 */
class AuthAction[In, Out](action: Action[BinaryStream], val endpoint: Endpoint[_, In, _, Out, _]) extends ActionWrapper[In, Out](action)

/**
 * An authenticated action whose logic can also be called directly, without HTTP: `call` runs the
 * endpoint's checks and requirements, then its logic, on the given request and graph.
 */
class AuthCallableAction[In, Out](
    check: AuthenticatedRequest[_] => Try[Unit],
    logic: (AuthenticatedRequest[In], Graph) => Try[Out],
    action: Action[BinaryStream],
    endpoint: Endpoint[_, In, _, Out, _]
) extends AuthAction[In, Out](action, endpoint) {
  def call(request: AuthenticatedRequest[In], graph: Graph): Try[Out] = check(request).flatMap(_ => logic(request, graph))
}
