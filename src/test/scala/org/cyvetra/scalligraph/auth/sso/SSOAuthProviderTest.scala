/*
 * Checks SSOAuthProvider on configurations holding a `clients` list. validateConfiguration gives
 * back the same configuration when every client is well formed, and fails otherwise. apply builds
 * an SSOAuthSrv from the clients that the one registered OidcClientProvider loads. The provider is
 * built once, with an in-memory user service and a next AuthSrv that hands every request on
 * unchanged.
 */
package org.cyvetra.scalligraph.auth.sso

import com.typesafe.config.ConfigFactory
import org.cyvetra.example.InMemoryUserSrv
import org.cyvetra.scalligraph.auth.AuthSrv
import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.Configuration
import play.api.mvc.{ActionFunction, Request}

import scala.concurrent.ExecutionContext

class SSOAuthProviderTest {
  private object NextAuthSrv extends AuthSrv {
    override val name: String = "next"
    override def actionFunction(next: ActionFunction[Request, AuthenticatedRequest]): ActionFunction[Request, AuthenticatedRequest] = next
  }

  private val provider = new SSOAuthProvider(
    Configuration("auth.sso.callbackUrl" -> "http://127.0.0.1:9000/sso/callback", "play.http.secret.key" -> "secret", "play.http.context" -> "/"),
    new InMemoryUserSrv,
    NextAuthSrv,
    Seq(new OidcClientProvider),
    ExecutionContext.global
  )

  /**
   * Joins the client objects into one HOCON list under `clients`; with no argument the list is
   * empty.
   */
  private def ssoConfig(clients: String*): Configuration = Configuration(ConfigFactory.parseString(clients.mkString("clients = [", ",", "]")))
  /**
   * An OIDC client object whose clientId is id-<name>; more is spliced in before the closing
   * brace, so it must start with a comma.
   */
  private def oidc(name: String, more: String = "") =
    s"""{ type = oidc, name = $name, clientId = id-$name, secret = s, discoveryUri = "http://127.0.0.1:1/.well-known/openid-configuration" $more }"""

  @Test def validateConfigurationGivesSuccessOrFailure(): Unit = {
    val good = ssoConfig(oidc("a"), oidc("b", ", scope = \"openid email\", mapperIDPLoginKey = email"))
    assertEquals(good, provider.validateConfiguration(good).get)
    // A client with no clientId and no discoveryUri fails validation.
    assertTrue(provider.validateConfiguration(ssoConfig("{ type = oidc, name = c, secret = s }")).isFailure)
    // A scope given as a list, not a string, also fails.
    assertTrue(provider.validateConfiguration(ssoConfig(oidc("d", ", scope = [openid]"))).isFailure)
  }

  @Test def applyGivesSSOAuthSrvWithTheLoadedClients(): Unit = {
    // The saml entry gives no client here, and the OIDC clients keep their configuration order;
    // mapperIDPLoginKey is None unless it is set.
    val srv = provider(ssoConfig(oidc("a"), "{ type = saml, name = s }", oidc("b", ", mapperIDPLoginKey = email"))).get
    assertEquals(Seq("a" -> None, "b" -> Some("email")), srv.asInstanceOf[SSOAuthSrv].clients.map(c => c.client.getName -> c.mapperIDPLoginKey))
    // A configuration with no clients key still gives a service, with an empty client list.
    assertEquals(Nil, provider(Configuration.empty).get.asInstanceOf[SSOAuthSrv].clients)
  }
}
