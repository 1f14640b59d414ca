package org.cyvetra.scalligraph.auth

import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import play.api.mvc.{ActionFunction, Request, RequestHeader, Result}

/**
 * A way to authenticate requests. `actionFunction` authenticates the request and calls the block
 * with the authenticated request, or hands the request to `nextFunction` when this service cannot
 * authenticate it.
 */
trait AuthSrv {
  val name: String

  def actionFunction(nextFunction: ActionFunction[Request, AuthenticatedRequest]): ActionFunction[Request, AuthenticatedRequest]

  /**
   * Keeps the authenticated user in the Play session of the result.
   */
  def setSessionUser(request: RequestHeader, authContext: AuthContext): Result => Result =
    _.addingToSession("username" -> authContext.userId)(request)
}
