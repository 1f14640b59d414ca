package org.cyvetra.scalligraph.auth.sso

import org.pac4j.oidc.client.OidcClient
import org.pac4j.oidc.config.OidcConfiguration
import play.api.Configuration

/**
 * OpenID Connect clients, from the entries of type "oidc":
 * {{{
 * { type = oidc, name = oidc, clientId = example, secret = "…",
 *   discoveryUri = "http://127.0.0.1:9001/.well-known/openid-configuration",
 *   scope = "openid profile email", mapperIDPLoginKey = email }
 * }}}
 * `scope` defaults to "openid", `mapperIDPLoginKey` is optional. The client sends a nonce, and its
 * state is the session id that ScalligraphSessionStore gives, so that the session is found again
 * at the callback (see there).
 */
class OidcClientProvider extends SSOClientProvider {
  override def load(clientConfig: Configuration, ssoConfig: Configuration): Seq[SSOClient] =
    if (!clientConfig.getOptional[String]("type").contains("oidc")) Nil
    else {
      val configuration = new OidcConfiguration
      configuration.setClientId(clientConfig.get[String]("clientId"))
      configuration.setSecret(clientConfig.get[String]("secret"))
      configuration.setDiscoveryURI(clientConfig.get[String]("discoveryUri"))
      configuration.setScope(clientConfig.getOptional[String]("scope").getOrElse("openid"))
      configuration.setUseNonce(true)
      configuration.setStateGenerator((context, sessionStore) => sessionStore.getSessionId(context, true).get)
      val client = new OidcClient(configuration)
      client.setName(clientConfig.get[String]("name"))
      Seq(SSOClient(client, clientConfig.getOptional[String]("mapperIDPLoginKey")))
    }
}
