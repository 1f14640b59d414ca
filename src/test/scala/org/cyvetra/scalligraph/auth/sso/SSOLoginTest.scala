/*
 * Runs the whole OIDC login over HTTP. An example server and an OidcProvider start on free ports,
 * and a client that keeps cookies but never follows redirects walks each hop by hand. It checks
 * the redirect to the provider's authorize endpoint, the callback that carries a code, the final
 * redirect to the root with a session cookie, and that the signed-in client, unlike a fresh one,
 * is answered with its login.
 */
package org.cyvetra.scalligraph.auth.sso

import com.typesafe.config.ConfigFactory
import org.cyvetra.example.ExampleServer
import org.cyvetra.stubs.oidc.OidcProvider
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import play.api.Configuration
import play.core.server.Server

import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.net.{CookieManager, ServerSocket, URI}
import scala.jdk.OptionConverters._
import scala.util.Using

/**
 * The example server logs in through the identity provider stand-in over HTTP, as a browser does.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SSOLoginTest {
  private var provider: OidcProvider = _
  private var server: Server         = _
  /**
   * A free port, found by binding port 0 and closing the socket at once; the server binds it
   * later.
   */
  private val port                   = Using.resource(new ServerSocket(0))(_.getLocalPort)

  @BeforeAll def start(): Unit = {
    provider = OidcProvider(ConfigFactory.parseString("oidcProvider.port = 0")).start()
    // Gives the example configuration the provider's real port so the server talks to the running
    // provider; these overrides win over example.conf.
    val overrides = ConfigFactory.parseString(s"example.port = $port\noidcProvider.port = ${URI.create(provider.issuer).getPort}")
    server = ExampleServer.start(Configuration(overrides.withFallback(ConfigFactory.parseResources("example.conf")).resolve()))
  }

  @AfterAll def stop(): Unit = {
    server.stop()
    provider.stop()
  }

  private def get(client: HttpClient, url: String): HttpResponse[String] =
    client.send(HttpRequest.newBuilder(URI.create(url)).build(), HttpResponse.BodyHandlers.ofString())
  private def location(response: HttpResponse[String]): String = response.headers().firstValue("Location").toScala.getOrElse("")

  @Test def browserLogsInThroughTheIdentityProvider(): Unit = {
    // Redirects are not followed so each Location can be asserted, and the CookieManager carries
    // the cookies from hop to hop.
    val browser = HttpClient.newBuilder().cookieHandler(new CookieManager).followRedirects(HttpClient.Redirect.NEVER).build()
    val toProvider = get(browser, s"http://127.0.0.1:$port/sso/oidc")
    assertEquals(302, toProvider.statusCode())
    assertTrue(location(toProvider).startsWith(s"${provider.issuer}/authorize?"), location(toProvider))

    // Following the authorize URL signs in at the provider, which redirects to the callback with a
    // code.
    val toCallback = get(browser, location(toProvider))
    assertTrue(location(toCallback).startsWith(s"http://127.0.0.1:$port/sso/callback?client_name=oidc&code="), location(toCallback))

    // The callback exchanges the code and sends the browser to the context root.
    val toContext = get(browser, location(toCallback))
    assertEquals(302 -> "/", toContext.statusCode() -> location(toContext))
    val sessionCookie = toContext.headers().allValues("Set-Cookie").toString
    assertTrue(sessionCookie.contains("example-session="), sessionCookie)

    // The same client, now holding the session cookie, is answered with the login.
    val current = get(browser, s"http://127.0.0.1:$port/")
    assertEquals(200 -> "alice", current.statusCode() -> current.body())
    // Another browser is not signed in
    assertEquals(401, get(HttpClient.newHttpClient(), s"http://127.0.0.1:$port/").statusCode())
  }
}
