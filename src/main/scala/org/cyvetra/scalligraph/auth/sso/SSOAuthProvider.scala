/*
 * Builds an SSO-backed AuthSrv from configuration by offering each entry under "clients" to every
 * SSOClientProvider, then wiring the loaded clients into an SSOAuthSrv with a session store keyed
 * by the Play secret.
 */
package org.cyvetra.scalligraph.auth.sso

import org.cyvetra.scalligraph.auth.pac4j.ScalligraphSessionStore
import org.cyvetra.scalligraph.auth.{AuthSrv, AuthSrvProvider, UserSrv}
import play.api.Configuration

import scala.concurrent.ExecutionContext
import scala.util.Try

class SSOAuthProvider(
    config: Configuration,
    userSrv: UserSrv,
    authSrv: => AuthSrv,
    ssoClientProviders: Seq[SSOClientProvider],
    ec: ExecutionContext
) extends AuthSrvProvider {

  override val name: String = "sso"

  // Collapse repeated slashes in the callback URL, leaving the "scheme://" part untouched
  private val ssoCallbackBaseUrl: String = config.get[String]("auth.sso.callbackUrl").replaceAll("([^:]/)/+", "$1")

  override def validateConfiguration(ssoConfig: Configuration): Try[Configuration] =
    // Runs the same client loading as apply, so any load error becomes a Failure, while success
    // returns the configuration unchanged.
    Try(loadClients(ssoConfig)).map(_ => ssoConfig)

  override def apply(ssoConfig: Configuration): Try[AuthSrv] =
    // Missing secret or context keys throw inside Try and surface as Failure.
    Try {
      val secret = config.get[String]("play.http.secret.key")
      new SSOAuthSrv(
        new ScalligraphSessionStore(authSrv, secret),
        ssoCallbackBaseUrl,
        loadClients(ssoConfig),
        authSrv,
        userSrv,
        config.get[String]("play.http.context")
      )(ec)
    }

  /**
   * Missing "clients" yields no clients, and one entry may yield several clients or none,
   * depending on how many providers load it.
   */
  private def loadClients(ssoConfig: Configuration): Seq[SSOClient] = ssoConfig
    .getOptional[Seq[Configuration]]("clients")
    .getOrElse(Nil)
    .flatMap(config => ssoClientProviders.flatMap(_.load(config, ssoConfig)))
}
