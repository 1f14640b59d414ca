package org.cyvetra.example

import com.typesafe.config.ConfigFactory
import org.cyvetra.scalligraph.ErrorHandler
import org.cyvetra.scalligraph.auth.{AuthSrv, AuthSrvProvider}
import org.cyvetra.scalligraph.auth.sso.{OidcClientProvider, SSOAuthProvider}
import org.cyvetra.scalligraph.controllers.{ActionExecutionContext, AuthenticatedRequest, EntrypointWithEndpoint, ScalligraphEndpoint}
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.stubs.oidc.OidcProvider
import play.api.http.HttpErrorHandler
import play.api.inject.DefaultApplicationLifecycle
import play.api.mvc.{ActionFunction, Request, RequestHeader}
import play.api.routing.Router
import play.api.{ApplicationLoader, BuiltInComponentsFromContext, Configuration, Environment, Mode, NoHttpFiltersComponents}
import play.core.server.{PekkoHttpServer, Server, ServerConfig}
import sttp.tapir.server.play.PlayServerOptions

import java.io.File
import scala.util.{Success, Try}

/**
 * The application's AuthSrv, which SSOAuthProvider is given by name and builds its SSOAuthSrv
 * with: it authenticates through that SSOAuthSrv.
 */
class ExampleAuthSrv(provider: => AuthSrvProvider, ssoConfig: Configuration) extends AuthSrv {
  override val name: String    = "example"
  lazy val ssoAuthSrv: AuthSrv = provider(ssoConfig).get

  override def actionFunction(nextFunction: ActionFunction[Request, AuthenticatedRequest]): ActionFunction[Request, AuthenticatedRequest] =
    ssoAuthSrv.actionFunction(nextFunction)
}

/**
 * A Play server that logs users in through an OpenID Connect identity provider (settings under
 * auth.sso) and answers, at the HTTP context, the login of the signed-in user. `/sso/<client>`
 * starts a login with that client and `/sso/callback` takes the identity provider's answer.
 */
object ExampleServer extends ScalligraphEndpoint {

  def start(settings: Configuration): Server = {
    val context =
      ApplicationLoader.Context(Environment.simple(mode = Mode.Prod), settings.withFallback(Configuration.reference), new DefaultApplicationLifecycle, None)
    val components = new BuiltInComponentsFromContext(context) with NoHttpFiltersComponents {
      override lazy val httpErrorHandler: HttpErrorHandler = ErrorHandler

      lazy val authSrv: ExampleAuthSrv = new ExampleAuthSrv(ssoAuthProvider, configuration.get[Configuration]("auth.sso"))
      lazy val ssoAuthProvider: SSOAuthProvider =
        new SSOAuthProvider(configuration, new InMemoryUserSrv, authSrv, Seq(new OidcClientProvider), executionContext)
      lazy val entrypoint = new EntrypointWithEndpoint(
        authSrv,
        _.toString,
        ErrorHandler,
        PlayServerOptions.default,
        httpConfiguration,
        new ApplicationConfig(configuration),
        new ActionExecutionContext(executionContext),
        materializer
      )
      private val currentLogin = (request: AuthenticatedRequest[_]) => Success(request.userId)
      lazy val currentUser     = entrypoint(endpoint.get.out(stringBody)).auth(currentLogin)
      lazy val sso             = entrypoint(endpoint.get.in("sso" / path[String]("client")).out(stringBody)).auth(currentLogin)

      // Built now, so that settings that cannot build it stop the start, and the actor system it has started
      Try(authSrv.ssoAuthSrv).fold(error => { actorSystem.terminate(); throw error }, identity)

      override lazy val router: Router = Router.from(Function.unlift { (request: RequestHeader) =>
        val below = request.path.stripPrefix(httpConfiguration.context.stripSuffix("/"))
        if (below == "/" || below.isEmpty) Some(currentUser)
        else if (below.startsWith("/sso/")) Some(sso)
        else None
      })
    }
    Try {
      val serverConfig =
        new ServerConfig(new File("."), Some(settings.get[Int]("example.port")), None, "127.0.0.1", Mode.Prod, System.getProperties, components.configuration)
      PekkoHttpServer.fromApplication(components.application, serverConfig)
    }.fold(error => { components.actorSystem.terminate(); throw error }, identity)
  }

  /**
   * Starts the identity provider stand-in and the example server, with the settings of
   * example.conf and system properties.
   */
  def main(args: Array[String]): Unit = {
    val config   = ConfigFactory.load("example")
    val provider = OidcProvider(config).start()
    val server   = Try(start(Configuration(config))).fold(error => { provider.stop(); throw error }, identity)
    println(s"Identity provider stand-in: ${provider.discoveryUri}")
    println(s"Example: log in at http://127.0.0.1:${server.httpPort.getOrElse(0)}/sso/oidc")
  }
}
