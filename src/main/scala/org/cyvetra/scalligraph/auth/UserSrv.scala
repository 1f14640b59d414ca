package org.cyvetra.scalligraph.auth

import org.cyvetra.scalligraph.EntityIdOrName

import scala.util.Try

/**
 * A user as UserSrv creates it; `id` is what the user's auth context is asked for with.
 */
trait User {
  def id: String
}

/**
 * The users of the application, which hands this service in.
 */
trait UserSrv {

  /**
   * The auth context of the user with this id or login, in the organisation given or else in the
   * user's own; an unknown user gives a Failure with an AuthenticationError.
   */
  def getAuthContext(userId: String, organisation: Option[EntityIdOrName]): Try[PreAuthContext]

  /**
   * Creates the user `login`. `name` and `email` read the identity provider's profile: each is
   * given the name of a profile attribute and gives its value, if the profile has it.
   */
  def createUser(login: String, name: String => Option[String], email: String => Option[String]): Try[User]
}
