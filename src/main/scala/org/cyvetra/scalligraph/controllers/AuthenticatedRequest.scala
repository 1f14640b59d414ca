package org.cyvetra.scalligraph.controllers

import org.cyvetra.scalligraph.EntityIdOrName
import org.cyvetra.scalligraph.auth.{AuthContext, Permission, Scope}
import play.api.mvc.{Request, Result, WrappedRequest}

import scala.concurrent.{ExecutionContext, Future}

/**
 * A request whose user is authenticated; the auth context answers for the user.
 */
class AuthenticatedRequest[A](val authContext: AuthContext, request: Request[A]) extends WrappedRequest[A](request) with AuthContext {
  override def userId: String                      = authContext.userId
  override def userName: String                    = authContext.userName
  override def organisation: EntityIdOrName        = authContext.organisation
  override def permissions: Set[Permission]        = authContext.permissions
  override def scopes: Set[Scope]                  = authContext.scopes
  override def isMFAConfigurationRequired: Boolean = authContext.isMFAConfigurationRequired
  override def isPermitted(permission: Permission): Boolean = authContext.isPermitted(permission)
  override def hasScope(scopeName: String): Boolean         = authContext.hasScope(scopeName)

  /**
   * Identifies the request in the "request-id" answer header.
   */
  def requestId: String = s"${AuthenticatedRequest.instanceId}:${request.id}"

  override def withBody[B](body: B): AuthenticatedRequest[B] = new AuthenticatedRequest(authContext, request.withBody(body))
}

object AuthenticatedRequest {
  private val instanceId: String = f"${System.nanoTime() & 0xffffffL}%06x"

  /**
   * Runs the block with the request authenticated as authContext; a block that throws gives a
   * failed future.
   */
  def apply[A](authContext: AuthContext, request: Request[A], block: AuthenticatedRequest[A] => Future[Result])(
      ec: ExecutionContext
  ): Future[Result] =
    Future(block(new AuthenticatedRequest(authContext, request)))(ec).flatten
}
