/*
 * Drives the action function of SSOAuthSrv with profiles kept in a session cookie, against a local
 * OidcProvider that serves two clients, first and second; second maps the login from the email
 * attribute. RecordingUserSrv knows some logins, records each user it creates and can make every
 * look-up fail. signedIn saves a profile through pac4j's ProfileManager into the shared session
 * store and turns the cookies into a Cookie header value. run then invokes the service with a
 * block that records the user id, or notes "next" when the request falls through.
 */
package org.cyvetra.scalligraph.auth.sso

import com.typesafe.config.ConfigFactory
import org.cyvetra.scalligraph.auth._
import org.cyvetra.scalligraph.auth.pac4j.{ScalaPlayWebContext, ScalligraphSessionStore}
import org.cyvetra.scalligraph.controllers.AuthenticatedRequest
import org.cyvetra.scalligraph.{AuthenticationError, EntityIdOrName, EntityName}
import org.cyvetra.stubs.oidc.OidcProvider
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, Test, TestInstance}
import org.pac4j.core.profile.{CommonProfile, ProfileManager, UserProfile}
import org.pac4j.oidc.profile.OidcProfile
import org.pac4j.saml.profile.SAML2Profile
import play.api.Configuration
import play.api.http.{HttpConfiguration, HttpEntity}
import play.api.libs.typedmap.TypedMap
import play.api.mvc._
import play.api.mvc.request.{DefaultRequestFactory, RemoteConnection, RequestTarget}

import scala.collection.mutable
import scala.concurrent.duration._
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.{Failure, Success, Try}

/**
 * Records the users it creates; `failure` makes every look-up fail.
 */
class RecordingUserSrv(known: Set[String], failure: Option[Throwable] = None) extends UserSrv {
  /**
   * Each created user as (login, name attribute, email attribute), in creation order; the tests
   * read it back.
   */
  val created: mutable.Buffer[(String, Option[String], Option[String])] = mutable.Buffer.empty
  /**
   * Maps user id to login: known logins are their own ids, and created users are added under
   * id-<login>.
   */
  private val logins                                                    = mutable.Map.empty[String, String] ++ known.map(login => login -> login)

  override def getAuthContext(userId: String, organisation: Option[EntityIdOrName]): Try[PreAuthContext] =
    // With failure set, every call fails with that error before any look-up.
    failure.map(Failure(_)).getOrElse {
      // An id it does not hold gives a failed AuthenticationError.
      logins.get(userId).fold[Try[PreAuthContext]](Failure(AuthenticationError(s"$userId not found"))) { login =>
        Success(AuthContextImpl(login, login, EntityName("org"), Set.empty))
      }
    }

  override def createUser(login: String, name: String => Option[String], email: String => Option[String]): Try[User] = {
    // Reads the name and email through the given functions, with the keys name and email that the
    // assertions expect.
    created += ((login, name("name"), email("email")))
    // Registers id-<login>, so a later getAuthContext for the returned id finds the login.
    logins += s"id-$login" -> login
    Success(new User { override val id: String = s"id-$login" })
  }
}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class SSOAuthSrvTest {
  private val ec       = ExecutionContext.global
  /**
   * Port 0 lets the provider pick a free port; its discoveryUri is read back below for the
   * clients.
   */
  private val provider = OidcProvider(ConfigFactory.parseString("oidcProvider { port = 0, clients { first = s, second = s } }")).start()
  /**
   * Loads both clients against the provider's discovery document; flatMap drops an entry for which
   * load gives nothing.
   */
  private val clients = Seq("first" -> "", "second" -> ", mapperIDPLoginKey = email").flatMap { case (name, more) =>
    val settings = s"""type = oidc, name = $name, clientId = $name, secret = s, discoveryUri = "${provider.discoveryUri}" $more"""
    new OidcClientProvider().load(Configuration(ConfigFactory.parseString(settings)), Configuration.empty)
  }
  private object NextAuthSrv extends AuthSrv {
    override val name: String = "next"
    override def actionFunction(next: ActionFunction[Request, AuthenticatedRequest]): ActionFunction[Request, AuthenticatedRequest] = next
  }
  /**
   * One store instance serves both signedIn and the service, so a cookie it writes is one it can
   * read.
   */
  private val store = new ScalligraphSessionStore(NextAuthSrv, "secret")

  @AfterAll def stop(): Unit = provider.stop()

  /**
   * A new service per call, so each test can give its own user service.
   */
  private def srv(userSrv: UserSrv) = new SSOAuthSrv(store, "http://127.0.0.1/sso/callback", clients, NextAuthSrv, userSrv, "/")(ec)

  private def request(uri: String, cookie: Option[String] = None): Request[String] =
    new DefaultRequestFactory(HttpConfiguration()).createRequest(
      RemoteConnection("127.0.0.1", secure = false, None),
      "GET",
      RequestTarget(uri, uri, Map.empty),
      "HTTP/1.1",
      Headers(Seq("Host" -> "127.0.0.1") ++ cookie.map("Cookie" -> _): _*),
      TypedMap.empty,
      ""
    )

  private def oidcProfile(id: String, client: String, attributes: (String, AnyRef)*): OidcProfile = {
    val profile = new OidcProfile
    profile.setId(id)
    profile.setClientName(client)
    attributes.foreach { case (name, value) => profile.addAttribute(name, value) }
    profile
  }

  /**
   * The session cookie of a browser whose session holds the profile.
   */
  private def signedIn(profile: UserProfile): String = {
    val context = new ScalaPlayWebContext(request("/"))
    // Saves the profile in the session, replacing any profile rather than adding to a list.
    new ProfileManager(context, store).save(true, profile, false)
    // Only the cookies the save set are kept; with no separator, this is one name=value pair when
    // a single cookie is set.
    context.updateResult(Results.Ok).newCookies.map(c => s"${c.name}=${c.value}").mkString
  }

  /**
   * The result, and the user the block ran as ("next" when the next function got the request).
   */
  private def run(userSrv: UserSrv, request: Request[String]): (Result, String) = {
    // Stays empty when neither the block nor next runs.
    var user = ""
    val next = new ActionFunction[Request, AuthenticatedRequest] {
      override def invokeBlock[A](request: Request[A], block: AuthenticatedRequest[A] => Future[Result]): Future[Result] = {
        user = "next"
        // next answers 401, so a 401 with user "next" means the request fell through.
        Future.successful(Results.Unauthorized)
      }
      override protected def executionContext: ExecutionContext = ec
    }
    val result = srv(userSrv).actionFunction(next).invokeBlock(request, (r: AuthenticatedRequest[String]) => Future.successful { user = r.userId; Results.Ok })
    // Waits at most 10 seconds, then pairs the result with the recorded user.
    Await.result(result, 10.seconds) -> user
  }

  /**
   * On client first, an unknown login is created with its name and email and the session gains a
   * username; a known login is found without creation. On client second, the login is the email
   * when the profile has one, else the profile id.
   */
  @Test def userIsFoundOrCreatedWithTheLoginOfTheProfile(): Unit = {
    val userSrv = new RecordingUserSrv(Set("bob"))
    val alice   = oidcProfile("alice", "first", "name" -> "Alice", "email" -> "alice@example.org")
    val (result, user) = run(userSrv, request("/api/case", Some(signedIn(alice))))
    assertEquals("alice" -> Seq(("alice", Some("Alice"), Some("alice@example.org"))), user -> userSrv.created)
    assertEquals(Some("alice"), result.newSession.flatMap(_.get("username")))

    assertEquals("bob", run(userSrv, request("/api/case", Some(signedIn(oidcProfile("bob", "first")))))._2)
    assertEquals("carol@example.org", run(userSrv, request("/", Some(signedIn(oidcProfile("c1", "second", "email" -> "carol@example.org")))))._2)
    assertEquals("dave", run(userSrv, request("/", Some(signedIn(oidcProfile("dave", "second")))))._2)
    // Only the unknown logins were created; the known one is absent.
    assertEquals(Seq("alice", "carol@example.org", "dave"), userSrv.created.map(_._1).toSeq)
  }

  /**
   * A failing user service gives 401 with a generic AuthenticationError body, never reaches the
   * block and creates no user.
   */
  @Test def userSrvFailureIsAnsweredThroughErrorHandler(): Unit = {
    val userSrv        = new RecordingUserSrv(Set("alice"), Some(new IllegalStateException("database down")))
    val (result, user) = run(userSrv, request("/", Some(signedIn(oidcProfile("alice", "first")))))
    assertEquals(401 -> "", result.header.status -> user)
    assertEquals("""{"type":"AuthenticationError","message":"User not found"}""", result.body.asInstanceOf[HttpEntity.Strict].data.utf8String)
    assertTrue(userSrv.created.isEmpty)
  }

  @Test def requestsWithoutProfileGoToNextOrToAnIdentityProvider(): Unit = {
    val userSrv = new RecordingUserSrv(Set.empty)
    // An API request with no profile goes to next: 401 with user "next".
    assertEquals(401 -> "next", run(userSrv, request("/api/case")) match { case (r, u) => r.header.status -> u })
    def clientIdOfRedirection(path: String): String = {
      val result = run(userSrv, request(path))._1
      assertEquals(302, result.header.status)
      "client_id=([^&]+)".r.findFirstMatchIn(result.header.headers("Location")).fold("")(_.group(1))
    }
    // /api/sso/<name> redirects to that client's provider; an unknown or empty name falls back to
    // client first, as the client_id in Location shows.
    assertEquals(Seq("second", "first", "first"), Seq("/api/sso/second", "/api/sso/unknown", "/api/sso/").map(clientIdOfRedirection))
  }

  /**
   * getProfileAttribute reads OIDC attributes, takes the first element of a SAML list attribute,
   * and gives None for a missing attribute or for a profile of any other kind.
   */
  @Test def profileAttributesOfOidcAndSamlProfiles(): Unit = {
    val sso  = srv(new RecordingUserSrv(Set.empty))
    val oidc = oidcProfile("alice", "first", "email" -> "alice@example.org")
    val saml = new SAML2Profile
    saml.addAttribute("groups", java.util.List.of("admin", "users"))
    saml.addAttribute("mail", "alice@example.org")
    assertEquals(Seq(Some("alice@example.org"), None), Seq("email", "groups").map(sso.getProfileAttribute(oidc, _)))
    assertEquals(Seq(Some("admin"), Some("alice@example.org"), None), Seq("groups", "mail", "email").map(sso.getProfileAttribute(saml, _)))
    val other = new CommonProfile
    other.addAttribute("email", "alice@example.org")
    assertEquals(None, sso.getProfileAttribute(other, "email"))
  }
}
