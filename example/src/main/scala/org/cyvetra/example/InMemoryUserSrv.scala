package org.cyvetra.example

import org.cyvetra.scalligraph.auth.{AuthContextImpl, PreAuthContext, User, UserSrv}
import org.cyvetra.scalligraph.{AuthenticationError, EntityIdOrName, EntityName}

import scala.collection.concurrent.TrieMap
import scala.util.{Failure, Success, Try}

/**
 * The example's users, in memory: a login, which is also the id, and a name, read from the "name"
 * attribute of the identity provider's profile when the user is created. Every user is in the "example"
 * organisation, with no permission.
 */
class InMemoryUserSrv extends UserSrv {
  private case class Account(login: String, name: String) extends User {
    override def id: String = login
  }

  private val accounts = TrieMap.empty[String, Account]

  override def getAuthContext(userId: String, organisation: Option[EntityIdOrName]): Try[PreAuthContext] =
    accounts.get(userId) match {
      case Some(account) => Success(AuthContextImpl(account.login, account.name, organisation.getOrElse(EntityName("example")), Set.empty))
      case None          => Failure(AuthenticationError(s"User $userId not found"))
    }

  override def createUser(login: String, name: String => Option[String], email: String => Option[String]): Try[User] = {
    val account = Account(login, name("name").getOrElse(login))
    accounts.put(login, account)
    Success(account)
  }
}
