package org.cyvetra.scalligraph.auth.sso

import org.apache.pekko.util.ByteString
import org.pac4j.core.client.IndirectClient
import org.pac4j.core.config.Config
import org.pac4j.core.context.WebContext
import org.pac4j.core.context.session.SessionStore
import org.pac4j.core.engine.DefaultCallbackLogic
import org.pac4j.core.exception.http.{FoundAction, OkAction}
import org.pac4j.core.profile.{ProfileManager, UserProfile}
import org.pac4j.oidc.profile.OidcProfile
import org.pac4j.saml.profile.SAML2Profile
import org.cyvetra.scalligraph.{AuthenticationError, ErrorHandler}
import org.cyvetra.scalligraph.auth._
import org.cyvetra.scalligraph.auth.pac4j.{ScalaPlayHttpAdapter, ScalaPlayWebContext}
import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import play.api.Logger
import play.api.http.Writeable
import play.api.mvc.Results._
import play.api.mvc._
import play.api.mvc.request.RequestTarget

import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._
import scala.util.matching.Regex
import scala.util.{Failure, Try}

class SSOAuthSrv(
    sessionStore: SessionStore,
    ssoCallbackBaseUrl: String,
    val clients: Seq[SSOClient],
    authSrv: AuthSrv,
    userSrv: UserSrv,
    httpContext: String
)(ec: ExecutionContext)
    extends AuthSrv {

  private lazy val logger: Logger       = Logger(getClass)
  override val name: String             = "sso"
  private val endpoint                  = "/sso/"
  private val renewSession: Boolean     = true
  /**
   * The leading greedy .* makes the match use the last "/sso/" in the path, and the group keeps
   * only letters, digits and hyphens. For example, "/api/sso/oidc-1/callback" captures "oidc-1",
   * and "/sso/" alone captures "".
   */
  private val clientExtractor: Regex    = (".*" + endpoint + "([\\p{Alnum}-]*).*").r

  private val pac4jConfig = new Config(ssoCallbackBaseUrl, clients.map(_.client).toArray: _*)

  /**
    * Determines whether this incoming request is a SSO request.
    * A SSO request satisfies one of these conditions:
    *   - is a POST request
    *   - is being redirected from the IdP (has both "state" and "code" parameters)
    *
    * @param context web context
    * @return whether the request is SSO
    */
  private def isSSOSecureRequest(context: WebContext): Boolean =
    // A POST, or a request carrying both state and code, is treated as the identity provider's
    // reply. Anything else on an SSO path starts a new login redirection.
    context.getRequestMethod == "POST" ||
      (context.getRequestParameter("state").isPresent && context.getRequestParameter("code").isPresent)

  /**
    * Performs callback operations.
    *
    * @param context web context
    * @return the result of the callback operations, if the request path targets a SSO client
    */
  private def processCallback(context: WebContext): Option[Result] =
    context.getPath match {
      case clientExtractor(clientName) =>
        val result =
          if (isSSOSecureRequest(context)) {
            logger.debug(s"DefaultCallbackLogic: ${context.getFullRequestURL}")
            // The cast holds only because ScalaPlayHttpAdapter turns pac4j actions into Play
            // Results.
            DefaultCallbackLogic
              .INSTANCE
              .perform(context, sessionStore, pac4jConfig, ScalaPlayHttpAdapter, httpContext, renewSession, null)
              .asInstanceOf[Result]
          } else
            Option(clientName)
              .filter(_.nonEmpty)
              .flatMap(pac4jConfig.getClients.findClient(_).toScala)
              .orElse {
                // An unknown or empty client name falls back to the first IndirectClient, so a
                // bare "/sso/" still starts a login.
                pac4jConfig.getClients.findAllClients().asScala.find(_.isInstanceOf[IndirectClient])
              }
              .flatMap(_.getRedirectionAction(context, sessionStore).toScala)
              .collect {
                // FoundAction becomes a 302 redirect to the identity provider.
                case action: FoundAction =>
                  logger.debug(s"FoundAction: ${action.getLocation}")
                  Found(action.getLocation)
                case action: OkAction =>
                  logger.debug(s"OkAction: store the client name '${clientName}' in the session")
                  // OkAction content is served as HTML. Any other action type, or no client at
                  // all, ends in 501.
                  Ok(action.getContent)(Writeable((content: String) => ByteString(content), Some("text/html")))
              }
              .getOrElse(NotImplemented("The configured SSO client doesn't support redirection"))
        Some(result)
      // Paths without "/sso/" are left to the next filter in the chain.
      case _ => None
    }

  /**
    * Retrieves TheHive login from SSO profile.
    *
    * @param userProfile SSO profile of the user
    * @return username for TheHive
    */
  private def getTheHiveLoginFromSSOProfile(userProfile: UserProfile): String = {
    // The mapped attribute is used only when the client configures a key and the profile holds a
    // value for it. Otherwise the pac4j profile id is the login.
    val mapperIDPLoginKey = clients.find(_.is(userProfile.getClientName)).flatMap(_.mapperIDPLoginKey)
    mapperIDPLoginKey
      .flatMap(getProfileAttribute(userProfile, _))
      .getOrElse(userProfile.getId)
  }

  /**
    * Defines security filter used to protect action.
    * This filter redirects (or returns an unauthorized error) to the identity provider or continue the filter chain
    *
    * @param nextFunction next filter in the filter chain
    * @return this filter
    */
  override def actionFunction(nextFunction: ActionFunction[Request, AuthenticatedRequest]): ActionFunction[Request, AuthenticatedRequest] =
    new ActionFunction[Request, AuthenticatedRequest] {
      override def invokeBlock[A](request: Request[A], block: AuthenticatedRequest[A] => Future[Result]): Future[Result] = {
        logger.debug(s"actionFunction: ${request.uri}")
        val context        = new ScalaPlayWebContext(request.withTarget(RequestTarget(request.uri, request.path, request.queryString)))
        val profileManager = new ProfileManager(context, sessionStore)

        profileManager.getProfile.toScala match {
          case Some(profile) =>
            logger.debug(s"authenticate user from SSO on TheHive: ${profile.getId} - ${profile.getClientName}")
            (userSrv.getAuthContext(getTheHiveLoginFromSSOProfile(profile), None) match {
              // Only an AuthenticationError triggers automatic user creation. Any other failure
              // goes to the server error handler.
              case Failure(_: AuthenticationError) => createUser(profile) // create user if it doesn't exist
              case authContext                     => authContext
            }).fold(
              error => ErrorHandler.onServerError(request, AuthenticationError("User not found", error)),
              authContext => AuthenticatedRequest(authContext, request, block)(ec).map(authSrv.setSessionUser(request, authContext))(ec)
            )
          case None =>
            // With no stored profile and no SSO path, the request passes to nextFunction
            // unchanged.
            processCallback(context)
              .fold(nextFunction.invokeBlock(request, block))(Future.successful)
        }
      }

      override protected def executionContext: ExecutionContext = ec
    }

  /**
    * Retrieves an attribute from the SSO profile.
    *
    * @param userProfile SSO profile of the user
    * @param field name of the attribute to retrieve
    * @return value of the attribute
    */
  def getProfileAttribute(userProfile: UserProfile, field: String): Option[String] = userProfile match {
    case samlProfile: SAML2Profile =>
      samlProfile.getAttribute(field) match {
        case attrValue: String                           => Some(attrValue)
        // Multi-valued SAML attributes yield their first value. An empty collection yields None.
        case attrValue: java.util.Collection[_] => attrValue.asScala.headOption.map(_.toString)
        case _                                           => None
      }
    case oidcProfile: OidcProfile =>
      // Any OIDC attribute type is turned into its toString form.
      if (userProfile.containsAttribute(field)) Some(userProfile.getAttribute(field).toString)
      else {
        logger.warn(s"profile {$oidcProfile} does not contain attribute {$field}")
        None
      }
    case profile =>
      logger.warn(s"profile {$profile} is not managed by the SSO authentication")
      Option.empty[String]
  }

  /**
    * Creates a TheHive user from SSO profile
    *
    * @param userProfile SSO profile of the user
    * @return authentication context of the created user
    */
  private def createUser(userProfile: UserProfile): Try[PreAuthContext] =
    for {
      createdUser <- userSrv.createUser(
        getTheHiveLoginFromSSOProfile(userProfile),
        getProfileAttribute(userProfile, _),
        getProfileAttribute(userProfile, _)
      )
      // The auth context is reloaded by the new user's id, which may differ from the login passed
      // to createUser.
      authContext <- userSrv.getAuthContext(createdUser.id, None)
    } yield authContext
}
