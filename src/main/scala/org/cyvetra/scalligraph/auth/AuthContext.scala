/*
 * AuthContext answers permission and scope checks by looking names up in its sets. AuthContextImpl
 * holds these values, with no scopes and no MFA requirement by default. Permission and Scope wrap
 * a name and are written to JSON as that bare string.
 */
package org.cyvetra.scalligraph.auth

import org.cyvetra.scalligraph.EntityIdOrName
import play.api.libs.json.{JsString, Writes}

/**
 * Who is doing a request: the user, the organisation they act in, and what they may do there.
 */
trait AuthContext {
  def userId: String
  def userName: String
  def organisation: EntityIdOrName
  def permissions: Set[Permission]
  def scopes: Set[Scope]
  def isMFAConfigurationRequired: Boolean

  /**
   * Plain set membership, so names match exactly, case included.
   */
  def isPermitted(permission: Permission): Boolean = permissions.contains(permission)
  /**
   * Only scope names are compared.
   */
  def hasScope(scopeName: String): Boolean         = scopes.exists(_.name == scopeName)
}

case class AuthContextImpl(
    userId: String,
    userName: String,
    organisation: EntityIdOrName,
    permissions: Set[Permission],
    scopes: Set[Scope] = Set.empty,
    isMFAConfigurationRequired: Boolean = false
) extends AuthContext

case class Permission(name: String) {
  override def toString: String = name
}

object Permission {
  /**
   * Permission("read") is written as "read", not as an object.
   */
  implicit val writes: Writes[Permission] = Writes(p => JsString(p.name))
}

case class Scope(name: String)

object Scope {
  implicit val writes: Writes[Scope] = Writes(s => JsString(s.name))
}
