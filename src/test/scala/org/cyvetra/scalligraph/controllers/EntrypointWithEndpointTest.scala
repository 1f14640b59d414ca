/*
 * Exercises EntrypointWithEndpoint through a Pekko HTTP server on a free port. actions builds one
 * Play action per variant (anonymous, authenticated, callable, checked, transactional, read-only),
 * and the router picks them by the path segment after /api. HeaderAuthSrv authenticates from
 * headers, so each request sets its own user, permissions, scopes and MFA need; requests without
 * X-User go to the next function. The tests cover input decoding, output encoding, result updates,
 * request ids, the order of checks, requirement messages, the JSON rule for string bodies, writes
 * and counts on a JanusGraph database, and the direct call path.
 */
package org.cyvetra.scalligraph.controllers

import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.util.ByteString
import org.cyvetra.scalligraph.auth._
import org.cyvetra.scalligraph.janus.JanusDatabase
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.{AuthorizationError, EntityIdOrName, ErrorHandler}
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.{AfterAll, BeforeAll, Test, TestInstance}
import play.api.http.HttpConfiguration
import play.api.libs.json.{Json, OFormat}
import play.api.libs.typedmap.TypedMap
import play.api.mvc._
import play.api.mvc.request.{RemoteConnection, RequestFactory, RequestTarget}
import play.api.{Configuration, Mode}
import play.core.server.{PekkoHttpServer, Server, ServerConfig}
import sttp.model.StatusCode
import sttp.tapir.server.play.PlayServerOptions

import java.net.URI
import java.net.http.{HttpClient, HttpRequest, HttpResponse}
import java.util.concurrent.atomic.AtomicInteger
import scala.concurrent.duration._
import scala.concurrent.{ExecutionContext, Future}
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._
import scala.util.{Failure, Success, Try}

/**
 * A small JSON payload for the echo endpoint; Json.format derives its format from the two fields.
 */
case class Item(name: String, size: Int)
object Item { implicit val format: OFormat[Item] = Json.format[Item] }

/**
 * Authenticates the requests that carry an X-User header; the other headers say what the user may do.
 */
class HeaderAuthSrv(implicit ec: ExecutionContext) extends AuthSrv {
  override val name: String = "header"
  /**
   * Counts authenticated requests; the checks test compares it before and after to show that
   * authentication never ran.
   */
  val authentications       = new AtomicInteger

  /**
   * Builds the context of user. X-Permissions and X-Scopes are comma-separated sets, e.g.
   * "manageUser,manageOrg" gives two permissions and a missing header an empty set. Any X-MFA
   * value sets the last flag, which the MFA tests rely on. The organisation is always org1.
   */
  def context(request: RequestHeader, user: String): AuthContext = {
    def set(header: String) = request.headers.get(header).fold(Set.empty[String])(_.split(',').toSet)
    AuthContextImpl(user, user, EntityIdOrName("org1"), set("X-Permissions").map(Permission(_)), set("X-Scopes").map(Scope(_)), set("X-MFA").nonEmpty)
  }

  override def actionFunction(next: ActionFunction[Request, AuthenticatedRequest]): ActionFunction[Request, AuthenticatedRequest] =
    new ActionFunction[Request, AuthenticatedRequest] {
      override def invokeBlock[A](request: Request[A], block: AuthenticatedRequest[A] => Future[Result]): Future[Result] =
        // Without X-User the request goes to next unchanged and is not counted.
        request.headers.get("X-User").fold(next.invokeBlock(request, block)) { user =>
          authentications.incrementAndGet()
          block(new AuthenticatedRequest(context(request, user), request))
        }
      override protected def executionContext: ExecutionContext = ec
    }
}

@TestInstance(TestInstance.Lifecycle.PER_CLASS)
class EntrypointWithEndpointTest extends ScalligraphEndpoint {
  /**
   * Declared before authSrv, whose constructor takes it implicitly; fields start in order, so in
   * the other order it would still be null there.
   */
  implicit val ec: ExecutionContext = ExecutionContext.global
  private val authSrv               = new HeaderAuthSrv
  /**
   * Loaded from the default application configuration, shared by every test and closed in stop.
   */
  private val db                    = new JanusDatabase(Configuration.load(play.api.Environment.simple()))
  private var server: Server        = _
  /**
   * Set in actions so the callable test can run the admin logic directly, without HTTP.
   */
  private var callable: AuthCallableAction[String, String] = _
  private val client                = HttpClient.newHttpClient()

  /**
   * ignoreCSRF sets applicationConfiguration.ignoreCSRFProtection on top of the server's
   * configuration; every action runs under the /api context.
   */
  private def entrypoint(components: play.api.BuiltInComponents, ignoreCSRF: Boolean) =
    new EntrypointWithEndpoint(
      authSrv,
      _.toString,
      ErrorHandler,
      PlayServerOptions.default,
      HttpConfiguration(context = "/api"),
      new ApplicationConfig(Configuration("applicationConfiguration.ignoreCSRFProtection" -> ignoreCSRF).withFallback(components.configuration)),
      new ActionExecutionContext(ec),
      components.materializer
    )

  private def actions(components: play.api.BuiltInComponents): Map[String, Action[_]] = {
    val ep        = entrypoint(components, ignoreCSRF = false)
    // Marks the results whose update ran; tests look for the X-Updated header.
    val addHeader = (r: Result) => r.withHeaders("X-Updated" -> "yes")
    // Counts every vertex seen by the transaction, as text.
    val countVertices = (graph: org.cyvetra.scalligraph.traversal.Graph) => graph.underlying.traversal().V().count().next().toString
    // admin needs the admin scope and either manageUser or manageOrg; its logic appends the
    // request body to "done".
    callable = ep(endpoint.get.in("admin").in(stringBody).out(stringBody).requireScope(Scope("admin")).requirePermission(Permission("manageUser"), Permission("manageOrg")))
      .auth(request => Success(s"done${request.body}"))
    // Keys are the path segments routed to each action. For hello, request.body is (name, times,
    // shout): bob with times 2 gives bobbob, and with shout and times 1 gives BOB.
    Map(
      "hello" -> ep(endpoint.get.in("hello" / path[String]("name")).in(query[Int]("times")).in(flag("shout")).out(stringBody))
        .apply(request => Success(if (request.body._3) request.body._1.toUpperCase * request.body._2 else request.body._1 * request.body._2)),
      "echo" -> ep(endpoint.post.in("echo").in(jsonOptionalBody[Item]).out(statusCode(StatusCode.Created)).out(jsonStreamBody[Item]))
        .async(request => Future.successful(Source(request.body.toList))),
      "list" -> ep(endpoint.get.in("list").out(outputListStreamBody[Int])).withResultUpdate(_ => Success(OutputList(Source(1 to 3)) -> addHeader)),
      "file" -> ep(endpoint.get.in("file").out(fileDownloadEndpointBody))
        .asyncWithResultUpdate(_ => Future.successful((Source.single(ByteString("hello")), "text/plain", 5L, "attachment; filename=hello.txt") -> addHeader)),
      "me"      -> ep(endpoint.get.in("me").out(stringBody)).auth(request => Success(request.userId)),
      "meAsync" -> ep(endpoint.get.in("meAsync").out(stringBody)).asyncAuth(request => Future.successful(request.userName)),
      "meCallable" -> ep(endpoint.get.in("meCallable").out(stringBody))
        .asyncCallableAuth(1.second)(request => Future.successful(request.organisation.toString)),
      "meUpdated" -> ep(endpoint.get.in("meUpdated").out(stringBody)).authWithResultUpdate(request => Success(request.userId -> addHeader)),
      "checked" -> ep(endpoint.get.in("checked").out(stringBody))
        .check((_, _) => Failure(AuthorizationError("first check")))
        .check((_, _) => Failure(AuthorizationError("second check")))
        .auth(_ => Success("never")),
      "admin"   -> callable,
      "mfaFree" -> ep(endpoint.get.in("mfaFree").out(stringBody).ignoreMFAEnforcement).auth(_ => Success("done")),
      "note"    -> ep(endpoint.post.in("note").in(stringBody).out(stringBody)).auth(request => Success(s"${request.userId}: ${request.body}")),
      "lenientNote" -> entrypoint(components, ignoreCSRF = true)(endpoint.post.in("lenientNote").in(stringBody).out(stringBody))
        .auth(request => Success(request.body)),
      "vertex" -> ep(endpoint.post.in("vertex" / path[String]("name")).out(stringBody))
        .authTransaction(db)(request => graph => Success(graph.underlying.addVertex("name", request.body).value[String]("name"))),
      "vertexUpdated" -> ep(endpoint.post.in("vertexUpdated" / path[String]("name")).out(stringBody))
        .authTransactionWithResultUpdate(db)(request => graph => Success(graph.underlying.addVertex("name", request.body).value[String]("name") -> addHeader)),
      "count"   -> ep(endpoint.get.in("count").out(stringBody)).authRoTransaction(db)(_ => graph => Success(countVertices(graph))),
      "countUpdated" -> ep(endpoint.get.in("countUpdated").out(stringBody))
        .authRoTransactionWithResultUpdate(db)(_ => graph => Success(countVertices(graph) -> addHeader), { case r => r.withHeaders("X-Global" -> "yes") }),
      "roVertex" -> ep(endpoint.post.in("roVertex").out(stringBody))
        .authRoTransactionWithResultUpdate(db)(_ => graph => Try(graph.underlying.addVertex("name", "ro")).map(_ => countVertices(graph) -> addHeader), { case r => r })
    )
  }

  /**
   * The router takes the third segment of the path: /api/me splits into "", "api", "me", so it
   * picks "me". Paths with no matching action are left undefined for the router.
   */
  @BeforeAll def start(): Unit =
    server = PekkoHttpServer.fromRouterWithComponents(ServerConfig(port = Some(0), mode = Mode.Test)) { components =>
      val byName = actions(components)
      Function.unlift((request: RequestHeader) => request.path.split('/').lift(2).flatMap(byName.get))
    }

  /**
   * Stops the server before closing the database its actions use.
   */
  @AfterAll def stop(): Unit = {
    server.stop()
    db.close()
  }

  /**
   * Every path gets the /api prefix that the entrypoint's context expects.
   */
  private def send(method: String, path: String, body: String = "", headers: Seq[(String, String)] = Nil): HttpResponse[String] = {
    val builder = HttpRequest.newBuilder(URI.create(s"http://127.0.0.1:${server.httpPort.get}/api/$path"))
    headers.foreach { case (k, v) => builder.header(k, v) }
    client.send(builder.method(method, HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString())
  }
  /**
   * Headers of a request as user: X-User first, then the extra ones.
   */
  private def as(user: String, more: (String, String)*) = ("X-User" -> user) +: more
  private def assertAnswer(status: Int, body: String, response: HttpResponse[String]): Unit = {
    // The body is the assertion message, so a wrong status shows what the server answered.
    assertEquals(status, response.statusCode(), response.body())
    assertEquals(body, response.body())
  }
  private def header(response: HttpResponse[String], name: String): Option[String] = response.headers().firstValue(name).toScala

  @Test def anonymousVariantsDecodeInputsAndEncodeOutputs(): Unit = {
    assertAnswer(200, "bobbob", send("GET", "hello/bob?times=2"))
    assertAnswer(200, "BOB", send("GET", "hello/bob?times=1&shout"))
    // "two" cannot decode as an Int, which gives 400 with type BadRequest.
    val badQuery = send("GET", "hello/bob?times=two")
    assertEquals(400, badQuery.statusCode())
    assertEquals("BadRequest", (Json.parse(badQuery.body()) \ "type").as[String])

    val echo = send("POST", "echo", """{"name":"a","size":1}""", Seq("Content-Type" -> "application/json"))
    assertAnswer(201, """[{"name":"a","size":1}]""", echo)
    assertEquals(Some("application/json"), header(echo, "Content-Type"))
    // A missing body and a JSON null both decode to None and stream as an empty array.
    assertAnswer(201, "[]", send("POST", "echo"))
    assertAnswer(201, "[]", send("POST", "echo", "null"))
    val badField = send("POST", "echo", """{"name":"a","size":"big"}""")
    assertEquals(400, badField.statusCode())
    // The message names the JSON path of the bad field and its error key.
    assertEquals("Invalid json: /size: error.expected.jsnumber", (Json.parse(badField.body()) \ "message").as[String])

    val list = send("GET", "list")
    // The streamed list is wrapped in a data object, and the result update still applies.
    assertAnswer(200, """{"data":[1,2,3]}""", list)
    assertEquals(Some("yes"), header(list, "X-Updated"))

    val file = send("GET", "file")
    assertAnswer(200, "hello", file)
    assertEquals(Some("text/plain"), header(file, "Content-Type"))
    assertEquals(Some("attachment; filename=hello.txt"), header(file, "Content-Disposition"))
    assertEquals(Some("binary"), header(file, "Content-Transfer-Encoding"))
    assertEquals(Some("yes"), header(file, "X-Updated"))
    // Anonymous variants carry no request-id header.
    assertEquals(None, header(file, "request-id"))
  }

  /**
   * Authenticated variants add a non-empty request-id; without X-User the answer is 401 with type
   * AuthenticationError.
   */
  @Test def authenticatedVariantsAnswerWithRequestId(): Unit = {
    val me = send("GET", "me", headers = as("alice"))
    assertAnswer(200, "alice", me)
    assertTrue(header(me, "request-id").exists(_.nonEmpty))
    assertAnswer(200, "alice", send("GET", "meAsync", headers = as("alice")))
    // meCallable answers with the organisation, org1 as HeaderAuthSrv sets it.
    assertAnswer(200, "org1", send("GET", "meCallable", headers = as("alice")))
    assertEquals(Some("yes"), header(send("GET", "meUpdated", headers = as("alice")), "X-Updated"))
    val anonymous = send("GET", "me")
    assertEquals(401, anonymous.statusCode())
    assertEquals("AuthenticationError", (Json.parse(anonymous.body()) \ "type").as[String])
  }

  @Test def transactionVariantsRunOnTheDatabase(): Unit = {
    // Counts are taken relative to the starting count, as the shared database may already hold
    // vertices.
    val before = send("GET", "count", headers = as("alice")).body().toInt
    assertAnswer(200, "v1", send("POST", "vertex/v1", headers = as("alice")))
    val updated = send("POST", "vertexUpdated/v2", headers = as("alice"))
    assertAnswer(200, "v2", updated)
    assertEquals(Some("yes"), header(updated, "X-Updated"))
    val count = send("GET", "countUpdated", headers = as("alice"))
    // v1 and v2 were added, so the count is before + 2; X-Global comes from the extra result
    // update given to the read-only variant.
    assertAnswer(200, (before + 2).toString, count)
    assertEquals(Some("yes"), header(count, "X-Global"))
    assertTrue(header(count, "request-id").isDefined)
    // the read-only variant refuses to write
    assertEquals(500, send("POST", "roVertex", headers = as("alice")).statusCode())
    // The count is unchanged, so the refused write left no vertex.
    assertAnswer(200, (before + 2).toString, send("GET", "count", headers = as("alice")))
  }

  /**
   * The first check fails with 403 and its own message, the second never decides the answer, and
   * the authentication counter is unchanged, so checks run before the auth service.
   */
  @Test def checksRunBeforeAuthenticationAndStopAtTheFirstFailure(): Unit = {
    val before   = authSrv.authentications.get
    val response = send("GET", "checked", headers = as("alice"))
    assertEquals(403, response.statusCode())
    assertEquals("first check", (Json.parse(response.body()) \ "message").as[String])
    assertEquals(before, authSrv.authentications.get)
  }

  @Test def requirementsAreEnforced(): Unit = {
    def message(response: HttpResponse[String]) = {
      assertEquals(403, response.statusCode(), response.body())
      (Json.parse(response.body()) \ "message").as[String]
    }
    // With no scope and no permission, the message names the missing scope.
    assertEquals(
      "You are not authorized to GET /admin, you don't have the scope admin. Your account is read-only",
      message(send("GET", "admin", headers = as("alice")))
    )
    // With the scope but a permission outside the list, the message lists the accepted
    // permissions.
    assertEquals(
      "You are not authorized to GET /admin, you don't have permission any of manageUser, manageOrg.",
      message(send("GET", "admin", headers = as("alice", "X-Scopes" -> "admin", "X-Permissions" -> "manageCase")))
    )
    // With scope and permission but X-MFA set, the message says MFA is mandatory.
    assertEquals(
      "You are not authorized to GET /admin, MFA is mandatory but not configured",
      message(send("GET", "admin", headers = as("alice", "X-Scopes" -> "admin", "X-Permissions" -> "manageOrg", "X-MFA" -> "required")))
    )
    // Every requirement holds and the body is empty, so the answer is "done"; it is sent with the
    // JSON content type that string body inputs need while CSRF protection is on.
    assertAnswer(200, "done", send("GET", "admin", headers = as("alice", "X-Scopes" -> "admin", "X-Permissions" -> "manageOrg", "Content-Type" -> "application/json")))
    // ignoreMFAEnforcement lets mfaFree run for a user whose X-MFA marks MFA as required.
    assertAnswer(200, "done", send("GET", "mfaFree", headers = as("alice", "X-MFA" -> "required")))
  }

  @Test def stringBodyNeedsJsonContentTypeUnlessCSRFProtectionIsOff(): Unit = {
    // A text/plain string body is refused with 400 while CSRF protection is on; lenientNote, built
    // with ignoreCSRF, accepts the same request.
    val refused = send("POST", "note", "hi", as("alice", "Content-Type" -> "text/plain"))
    assertEquals(400, refused.statusCode())
    assertTrue(refused.body().contains("without application/json header"), refused.body())
    assertAnswer(200, "alice: hi", send("POST", "note", "hi", as("alice", "Content-Type" -> "application/json")))
    assertAnswer(200, "hi", send("POST", "lenientNote", "hi", as("alice", "Content-Type" -> "text/plain")))
  }

  /**
   * callable.call runs the admin logic on a given request and graph without HTTP. The checks still
   * run first, so a missing permission fails with AuthorizationError, while with manageUser the
   * body "!" gives "done!".
   */
  @Test def callablePathRunsChecksThenLogic(): Unit = {
    val request = RequestFactory.plain.createRequest(
      RemoteConnection("127.0.0.1", secure = false, None),
      "POST",
      RequestTarget("/api/note", "/api/note", Map.empty),
      "HTTP/1.1",
      Headers(),
      TypedMap.empty,
      "!"
    )
    def call(headers: (String, String)*) =
      // Each call runs in its own read-only transaction; the headers only shape the context, built
      // for bob from a copy of the request.
      db.roTransaction(graph => callable.call(new AuthenticatedRequest(authSrv.context(request.withHeaders(Headers(headers: _*)), "bob"), request), graph))
    assertTrue(call("X-Scopes" -> "admin").failed.get.isInstanceOf[AuthorizationError])
    assertEquals(Success("done!"), call("X-Scopes" -> "admin", "X-Permissions" -> "manageUser"))
  }
}
