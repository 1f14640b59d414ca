/*
 * Turns tapir endpoint descriptions into Play actions whose body arrives as an unparsed byte
 * stream. A Builder made by apply collects extra checks, then one of its auth, transaction or
 * async methods fixes the handler and wraps it in an authenticated or anonymous action. For
 * authenticated actions a request goes through the custom checks, authentication, the endpoint's
 * scope, permission and MFA requirements and a JSON content-type guard before tapir decodes path,
 * query, headers and body into In. The handler's Out is then encoded through the endpoint output
 * into a Play Result. Failures along the way become responses through the HttpErrorHandler, while
 * Kamon spans and MDC fields record user, organisation and endpoint.
 */
package org.cyvetra.scalligraph.controllers
import cats.MonadError
import cats.syntax.all._
import kamon.Kamon
import org.apache.pekko.stream.scaladsl.Source
import org.apache.pekko.stream.Materializer
import org.apache.pekko.util.ByteString
import org.slf4j.MDC
import org.cyvetra.scalligraph.auth.{AuthSrv, Permission, Scope}
import org.cyvetra.scalligraph.controllers.EntrypointWithEndpoint.BinaryStream
import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.services.config.ApplicationConfig
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.scalligraph.utils.Tracing
import org.cyvetra.scalligraph._
import play.api.http.{HeaderNames, HttpConfiguration, HttpEntity, HttpErrorHandler}
import play.api.libs.json.{JsResultException, JsString}
import play.api.libs.streams.Accumulator
import play.api.mvc._
import play.api.Logger
import sttp.capabilities.pekko.PekkoStreams
import sttp.model.{Headers, StatusCode}
import sttp.tapir.internal.{ParamsAsAny, RichOneOfBody}
import sttp.tapir.model.ServerRequest
import sttp.tapir.server.interpreter.{
  DecodeBasicInputs,
  DecodeBasicInputsResult,
  DecodeInputsContext,
  EncodeOutputs,
  InputValue,
  InputValueResult,
  OutputValues,
  RequestBody
}
import sttp.tapir.server.play.{PlayServerOptions, PlayToResponseBody}
import sttp.tapir._

import java.util.UUID
import scala.concurrent.duration.FiniteDuration
import scala.concurrent.{Await, ExecutionContext, Future}
import scala.util.control.NonFatal
import scala.util.{Failure, Success, Try}

object EntrypointWithEndpoint {

  /**
   * Request bodies stay as a raw byte Source until tapir decodes them against the endpoint input,
   * so Play does no body parsing up front.
   */
  type BinaryStream = Source[ByteString, Any]

  lazy val logger: Logger = Logger("org.cyvetra.scalligraph.controllers.Entrypoint")
  /**
   * Endpoint attributes read by Builder: the permission set and the scope set are any-of
   * requirements, and the mere presence of the ignoreMFAEnforcement marker turns the MFA check
   * off.
   */
  val permissionsAttribute: AttributeKey[Set[Permission]]    = new AttributeKey[Set[Permission]]("permissions")
  val internalAttribute: AttributeKey[Unit]                  = new AttributeKey[Unit]("internal")
  val scopesAttribute: AttributeKey[Set[Scope]]              = new AttributeKey[Set[Scope]]("scopes")
  val ignoreMFAEnforcementAttribute: AttributeKey[Unit]      = new AttributeKey[Unit]("ignoreMFAEnforcement")

  /**
   * Resolves the organisation on an authenticated request to the name put in the MDC, the Kamon
   * context and the span tags.
   */
  trait OrganisationNameGetter {
    def getName(organisation: EntityIdOrName): String
  }

  /**
   * One permission reads "the permission p", several read "permission any of a, b", and a request
   * holding no permissions at all gets the read-only note appended.
   */
  def missingPermissionError(permissions: Seq[Permission], request: AuthenticatedRequest[_], endpoint: String): AuthorizationError = {
    val permissionString =
      permissions match {
        case Seq(p) => s"the permission $p"
        case _      => s"permission any of ${permissions.mkString(", ")}"
      }
    val readOnly = if (request.permissions.isEmpty) " Your account is read-only" else ""
    AuthorizationError(s"You are not authorized to $endpoint, you don't have $permissionString.$readOnly")
  }

  /**
   * Same wording as missingPermissionError but lists scope names; the read-only suffix still
   * depends on the request's permissions, not its scopes.
   */
  def missingScopeError(scopes: Seq[Scope], request: AuthenticatedRequest[_], endpoint: String): AuthorizationError = {
    val scopeString =
      scopes match {
        case Seq(scope) => s"the scope ${scope.name}"
        case _          => s"scope any of ${scopes.map(_.name).mkString(", ")}"
      }
    val readOnly = if (request.permissions.isEmpty) " Your account is read-only" else ""
    AuthorizationError(s"You are not authorized to $endpoint, you don't have $scopeString.$readOnly")
  }

  def missingMFAConfigurationError(endpoint: String): MultiFactorConfigurationRequired =
    MultiFactorConfigurationRequired(s"You are not authorized to $endpoint, MFA is mandatory but not configured")

  /**
   * Used in messages and metric tags: a named GET endpoint gives "[name] GET " plus its path
   * template, an unnamed one drops the bracket prefix, and an endpoint without a method leaves the
   * method empty before the space.
   */
  def endpointShow(endpoint: Endpoint[_, _, _, _, _]): String = {
    val namePrefix = endpoint.info.name.map(name => s"[$name] ").getOrElse("")
    s"$namePrefix${endpoint.method.map(_.toString).getOrElse("")} ${endpoint.showPathTemplate()}"
  }

  /**
   * Runs block with the user, the organisation and a fresh random trace id in the SLF4J MDC, and
   * inside a tagged Kamon context when Kamon is enabled. The MDC is cleared whether block succeeds
   * or fails; MDC.clear removes every key, not only the three set here.
   */
  def monitored[A, F[_]](userId: String, organisation: String)(block: => F[A])(implicit F: MonadError[F, Throwable]): F[A] = {
    def withMdc: F[A] = {
      MDC.put("userId", userId)
      MDC.put("organisation", organisation)
      MDC.put("kamonTraceId", UUID.randomUUID().toString)
      // block is by-name and >> takes its argument lazily, so block is only evaluated after the
      // MDC entries are in place.
      F.pure(()) >> block.attemptTap(_ => F.pure(MDC.clear()))
    }

    // The tagged Kamon context is current only while withMdc runs; with Kamon off the MDC is still
    // filled.
    if (Kamon.enabled)
      Kamon.runWithContext(Kamon.currentContext().withTag("userId", userId).withTag("organisation", organisation)) {
        withMdc
      }
    else withMdc
  }
}

class EntrypointWithEndpoint(
    authSrv: AuthSrv,
    organisationNameGetter: EntrypointWithEndpoint.OrganisationNameGetter,
    errorHandler: HttpErrorHandler,
    serverOptions: PlayServerOptions,
    httpConfiguration: HttpConfiguration,
    appConfig: ApplicationConfig,
    implicit private val actionExecutionContext: ActionExecutionContext,
    mat: Materializer
) {
  import EntrypointWithEndpoint._

  /**
   * Post-processing applied to the encoded Result, so a handler can change headers or status after
   * tapir encoding; identity means no change.
   */
  private type ModifyResult = Result => Result
  /**
   * Both settings are read once at construction, and Play's Configuration.get throws when a key is
   * missing. Any logRequestMode other than "sync" logs a request only after slowRequestLogDelay.
   */
  private val slowRequestLogDelay: FiniteDuration = appConfig.configuration.get[FiniteDuration]("application.slowRequestLogDelay")
  private val logRequestMode                      = appConfig.configuration.get[String]("application.logRequestMode")

  /**
   * Immutable holder for one endpoint and its extra checks; each handler method below ends the
   * chain by returning an action bound to this endpoint.
   */
  class Builder[In, Out](
      val endpoint: Endpoint[_, In, _, Out, _],
      checks: Seq[(Request[_], Endpoint[_, In, _, Out, _]) => Try[Unit]]
  ) {
    // Alias used inside the anonymous Action in withAuthenticatedEndpoint, where this refers to
    // that Action and not to the Builder.
    builder =>

    /**
     * Returns a new Builder with the check appended and leaves this one untouched, so checks run
     * in the order they were added.
     */
    def check(check: (Request[_], Endpoint[_, In, _, Out, _]) => Try[Unit]): Builder[In, Out] =
      new Builder(endpoint, checks :+ check)

    private val requiredPermissions: Set[Permission] = endpoint.attribute(permissionsAttribute).getOrElse(Set.empty)
    private val requiredScopes: Set[Scope]           = endpoint.attribute(scopesAttribute).getOrElse(Set.empty)
    /**
     * MFA enforcement is on by default and only off when the endpoint carries the
     * ignoreMFAEnforcement attribute.
     */
    private val requiredMFA: Boolean                 = endpoint.attribute(ignoreMFAEnforcementAttribute).isEmpty

    private def missingScope(scopes: Seq[Scope], request: AuthenticatedRequest[_]): AuthorizationError =
      EntrypointWithEndpoint.missingScopeError(scopes, request, endpointShow(endpoint))

    private def missingPermission(permissions: Seq[Permission], request: AuthenticatedRequest[_]): AuthorizationError =
      EntrypointWithEndpoint.missingPermissionError(permissions, request, endpointShow(endpoint))

    private def missingMFAConfiguration(): MultiFactorConfigurationRequired =
      EntrypointWithEndpoint.missingMFAConfigurationError(endpointShow(endpoint))

    /**
     * Scopes are checked first, then permissions, then MFA, and the first unmet one decides the
     * error. Each set is any-of and an empty set means no requirement, so an endpoint needing
     * scopes {a, b} accepts a request that has only b.
     */
    private def checkRequestRequirements(request: AuthenticatedRequest[_]): Try[Unit] =
      if (requiredScopes.nonEmpty && !requiredScopes.exists(requiredScope => request.hasScope(requiredScope.name)))
        Failure(missingScope(requiredScopes.toSeq, request))
      else if (requiredPermissions.nonEmpty && !requiredPermissions.exists(requiredPermission => request.isPermitted(requiredPermission)))
        Failure(missingPermission(requiredPermissions.toSeq, request))
      else if (requiredMFA && request.isMFAConfigurationRequired)
        Failure(missingMFAConfiguration())
      else
        Success(())

    /**
     * The fold stops at the first Failure, because flatMap on a Failure skips the remaining
     * checks; the endpoint's own requirements run only after all custom checks pass. This combined
     * check is what the callable actions receive.
     */
    private def checkRequestWithScopesAndPerms(request: AuthenticatedRequest[_]): Try[Unit] =
      checks
        .foldLeft[Try[Unit]](Success(()))((acc, c) => acc.flatMap(_ => c(request, endpoint)))
        .flatMap(_ => checkRequestRequirements(request))

    /**
     * Runs the custom checks on the raw, not yet authenticated request. Its recoverWith also
     * catches failures raised inside block, so in withAuthenticatedEndpoint failed authentication
     * and any failure escaping processRequest end up as error responses here.
     */
    private object CheckActionFunction extends ActionFunction[Request, Request] {
      override def invokeBlock[A](request: Request[A], block: Request[A] => Future[Result]): Future[Result] =
        checks
          .foldLeft[Try[Unit]](Success(()))((acc, c) => acc.flatMap(_ => c(request, endpoint)))
          .fold(Future.failed, _ => block(request))
          .recoverWith { case NonFatal(e) => errorHandler.onServerError(request, e) }

      override protected def executionContext: ExecutionContext = actionExecutionContext
    }

    /**
     * Future(...) runs the synchronous block on the action execution context, and a Failure from
     * block fails that Future so it reaches the error handler. The block is also passed to
     * AuthCallableAction together with the combined check.
     */
    def auth(block: AuthenticatedRequest[In] => Try[Out]): AuthCallableAction[In, Out] =
      callableActionAuth(checkRequestWithScopesAndPerms, block)(withAuthenticatedEndpoint { request =>
        Future(block(request).map(_ -> identity[Result]))
          .flatMap(Future.fromTry)
      })

    /**
     * Runs block inside db.tryTransaction; .get rethrows a failed Try inside the Future, so a
     * failed transaction fails the request.
     */
    def authTransaction(db: Database)(block: AuthenticatedRequest[In] => Graph => Try[Out]): AuthCallableAction[In, Out] =
      callableActionAuthTransaction(checkRequestWithScopesAndPerms, block)(withAuthenticatedEndpoint { request =>
        Future(db.tryTransaction(graph => block(request)(graph)).map(_ -> identity[Result]).get)
      })

    /**
     * Read-only variant: the Try from roTransaction is flattened into the Future instead of being
     * rethrown with .get.
     */
    def authRoTransaction(db: Database)(block: AuthenticatedRequest[In] => Graph => Try[Out]): AuthCallableAction[In, Out] =
      callableActionAuthTransaction(checkRequestWithScopesAndPerms, block)(withAuthenticatedEndpoint { request =>
        Future(db.roTransaction(graph => block(request)(graph)).map(_ -> identity[Result]))
          .flatMap(Future.fromTry)
      })

    /**
     * Asynchronous handler without a callable form, so only an AuthAction is returned.
     */
    def asyncAuth(block: AuthenticatedRequest[In] => Future[Out]): AuthAction[In, Out] =
      withAuthenticatedEndpoint(authContext => block(authContext).map(_ -> identity[Result]))

    /**
     * The HTTP path runs block asynchronously; only the callable form waits, blocking up to
     * timeout, and Try turns a timeout or a failed future into a Failure.
     */
    def asyncCallableAuth(timeout: FiniteDuration)(block: AuthenticatedRequest[In] => Future[Out]): AuthCallableAction[In, Out] =
      callableActionAuth(checkRequestWithScopesAndPerms, request => Try(Await.result(block(request), timeout)))(
        withAuthenticatedEndpoint(authContext => block(authContext).map(_ -> identity[Result]))
      )

    /**
     * block returns the output with a Result modifier; the HTTP path applies the modifier, while
     * the callable form keeps only the output.
     */
    def authWithResultUpdate(block: AuthenticatedRequest[In] => Try[(Out, ModifyResult)]): AuthCallableAction[In, Out] =
      callableActionAuth(checkRequestWithScopesAndPerms, block(_).map(_._1))(
        withAuthenticatedEndpoint { request =>
          Future(block(request).get)
        }
      )

    def authTransactionWithResultUpdate(db: Database)(
        block: AuthenticatedRequest[In] => Graph => Try[(Out, ModifyResult)]
    ): AuthCallableAction[In, Out] =
      // Transactional form of authWithResultUpdate; for callable use each Try is mapped to its
      // first element, dropping the modifier.
      callableActionAuthTransaction(checkRequestWithScopesAndPerms, block.andThen(_.andThen(_.map(_._1))))(
        withAuthenticatedEndpoint { request =>
          Future(db.tryTransaction(block(request))).flatMap(Future.fromTry)
        }
      )

    /**
     * globalModifyResult is applied to every Result the action produces, including error responses
     * built by the error handler; results it does not match pass through unchanged.
     */
    def authRoTransactionWithResultUpdate(db: Database)(
        block: AuthenticatedRequest[In] => Graph => Try[(Out, ModifyResult)],
        globalModifyResult: PartialFunction[Result, Result]
    ): AuthCallableAction[In, Out] =
      callableActionAuthTransaction(checkRequestWithScopesAndPerms, block.andThen(_.andThen(_.map(_._1))))(
        withAuthenticatedEndpoint(request => Future.fromTry(db.roTransaction(block(request))), globalModifyResult)
      )

    /**
     * Anonymous endpoints skip authentication and the Builder's checks and only decode the input
     * before calling block.
     */
    def async(block: Request[In] => Future[Out]): AnonymousAction[In, Out] =
      withEndpoint(request => block(request).map(_ -> identity[Result]))

    def asyncWithResultUpdate(block: Request[In] => Future[(Out, ModifyResult)]): AnonymousAction[In, Out] =
      withEndpoint(request => block(request))

    /**
     * Synchronous anonymous handler; a Failure returned by block becomes a failed Future and ends
     * in the error handler inside decodeInput.
     */
    def apply(block: Request[In] => Try[Out]): AnonymousAction[In, Out] =
      async(request => Future(block(request)).flatMap(Future.fromTry))

    def withResultUpdate(block: Request[In] => Try[(Out, ModifyResult)]): AnonymousAction[In, Out] =
      asyncWithResultUpdate(request => Future(block(request)).flatMap(Future.fromTry))

    private def callableActionAuth(check: AuthenticatedRequest[_] => Try[Unit], block: AuthenticatedRequest[In] => Try[Out])(
        action: Action[BinaryStream]
    ): AuthCallableAction[In, Out] =
      // Adapts a handler that needs no graph to the two-argument form AuthCallableAction takes,
      // ignoring the graph.
      new AuthCallableAction[In, Out](check, (request, _: Graph) => block(request), action, endpoint)

    private def callableActionAuthTransaction(
        check: AuthenticatedRequest[_] => Try[Unit],
        block: AuthenticatedRequest[In] => Graph => Try[Out]
    )(action: Action[BinaryStream]): AuthCallableAction[In, Out] =
      new AuthCallableAction[In, Out](check, (request, graph: Graph) => block(request)(graph), action, endpoint)

    /**
     * Builds the HTTP side of each authenticated handler; logic yields the output plus a
     * per-request Result modifier, and globalModifyResult defaults to identity.
     */
    private def withAuthenticatedEndpoint(
        logic: AuthenticatedRequest[In] => Future[(Out, ModifyResult)],
        globalModifyResult: PartialFunction[Result, Result] = PartialFunction.fromFunction(identity[Result])
    ): AuthAction[In, Out] =
      new AuthAction[In, Out](
        new Action[BinaryStream] {
          // The shared stream parser keeps the body as bytes so tapir can decode it after
          // authentication.
          override def parser: BodyParser[BinaryStream]  = EntrypointWithEndpoint.this.actionBuilder.parser
          def apply(request: Request[BinaryStream]): Future[Result] =
            // Composition order: CheckActionFunction first, then the function authSrv builds with
            // AuthenticationFailureActionFunction, then processRequest on the authenticated
            // request.
            CheckActionFunction
              .andThen(authSrv.actionFunction(AuthenticationFailureActionFunction))
              .invokeBlock(request, (authRequest: AuthenticatedRequest[BinaryStream]) => processRequest(authRequest))
              .map(globalModifyResult.orElse(PartialFunction.fromFunction(identity[Result])))

          override def executionContext: ExecutionContext = EntrypointWithEndpoint.this.actionBuilder.executionContext

          // Pipeline after authentication: logging and span setup, requirement checks, the JSON
          // content-type guard, input decoding, the handler and encoding, then result logging.
          private def processRequest(request: AuthenticatedRequest[BinaryStream]): Future[Result] = {
            import EntrypointUtils._
            val organisationName = organisationNameGetter.getName(request.organisation)

            val startTime = System.currentTimeMillis()
            monitored(request.userId, organisationName) {
              // "sync" logs the request line at once; otherwise the log line is scheduled on the
              // actor system to fire after slowRequestLogDelay, and the scheduled handle goes to
              // logRequestResult together with the outcome.
              val slowRequestLog =
                logRequestMode match {
                  case "sync" =>
                    logger.info(s"${request.remoteAddress} ${request.method} ${request.uri}")
                    None
                  case _ =>
                    val logSlowRequest: Runnable = MDCPropagatorExecutionContext.withMdcCaptured {
                      logger.info(s"${request.remoteAddress} ${request.method} ${request.uri}")
                    }
                    Some(EntrypointWithEndpoint.this.mat.system.scheduler.scheduleOnce(slowRequestLogDelay, logSlowRequest))
                }
              val span = Kamon.currentSpan()
              span.tagMetrics("endpoint", endpointToTag(endpoint))
              span.tag("user", request.userId)
              span.tag("organisation", organisationName)
              // Requirements are checked before the body is decoded, so a request lacking a scope,
              // a permission or MFA fails without its body being read; the failed Future is
              // recovered by CheckActionFunction.
              Future(builder.checkRequestRequirements(request))
                .flatMap(Future.fromTry)
                .flatMap { _ =>
                  // a string body sent without a JSON content type is rejected unless CSRF protection is disabled
                  val wrongHeader = endpoint.input match {
                    // Only an input whose top level is a pair ending in a plain body is inspected,
                    // and other input shapes never trigger the guard. A string body sent as
                    // text/plain is rejected, while "application/json" passes after trimming and
                    // lower-casing.
                    case EndpointInput.Pair(_, EndpointIO.Body(bodyType, _, _), _, _) =>
                      !request.contentType.exists(_.trim.toLowerCase() == "application/json") &&
                      bodyType.isInstanceOf[RawBodyType.StringBody] &&
                      !appConfig.configuration.get[Boolean]("applicationConfiguration.ignoreCSRFProtection")
                    case _ => false
                  }
                  if (wrongHeader)
                    Future.failed(BadRequestError(s"You are not authorized to ${endpointShow(endpoint)} without application/json header"))
                  else {
                    val serverRequest = EntrypointWithEndpoint.this.toServerRequest(request)
                    decodeInput(endpoint, request, serverRequest) { parsedRequest =>
                      // The handler sees the request with its decoded In as the body, keeping the
                      // authentication data.
                      val out = Tracing.span("endpoint:logic")(logic(request.withBody(parsedRequest)))

                      out
                        .flatMap { case (value, modifyResult) =>
                          Tracing.span("endpoint:toResult") {
                            // Authenticated responses carry the request id in a request-id header.
                            Future(modifyResult(toPlayResult(value, endpoint.output, serverRequest, Some(request.requestId))))
                          }
                        }
                        .flatTap { result =>
                          // Tags the HTTP status and, when known, the body size on the span, then
                          // logs the outcome with the start time and any scheduled slow-request
                          // log.
                          Future {
                            span.tagMetrics("http-code", result.header.status)
                            result.body.contentLength.map(length => span.tag("http-size", length))
                            logRequestResult(request, result, startTime, slowRequestLog)
                          }
                        }
                    }
                  }
                }
            }
          }
        },
        endpoint
      )

    /**
     * Anonymous pipeline: no checks or authentication, only decoding, the handler, encoding and
     * the modifier; no request-id header is added.
     */
    protected def withEndpoint(logic: Request[In] => Future[(Out, ModifyResult)]): AnonymousAction[In, Out] =
      new AnonymousAction[In, Out](
        EntrypointWithEndpoint.this.actionBuilder.async { request =>
          val serverRequest = EntrypointWithEndpoint.this.toServerRequest(request)
          Kamon.currentSpan().tagMetrics("endpoint", endpointToTag(endpoint))
          decodeInput(endpoint, request, serverRequest) { parsedRequest =>
            // Logged only after decoding succeeds, so requests rejected while decoding produce no
            // such line.
            logger.info(s"- in - ${request.remoteAddress} ${request.method} ${request.uri}")
            val inRequest = Request(request, parsedRequest)
            val out       = Tracing.span("endpoint:logic")(logic(inRequest))

            out.flatMap { case (value, modifyResult) =>
              Tracing.span("endpoint:toResult") {
                Future(modifyResult(toPlayResult(value, endpoint.output, serverRequest)))
              }
            }
          }
        },
        endpoint
      )
  }

  /**
   * It never calls block and always fails with AuthenticationError; because it runs nested inside
   * CheckActionFunction, that failure is turned into an error response there.
   */
  private val AuthenticationFailureActionFunction: ActionFunction[Request, AuthenticatedRequest] =
    new ActionFunction[Request, AuthenticatedRequest] {
      override def invokeBlock[A](request: Request[A], block: AuthenticatedRequest[A] => Future[Result]): Future[Result] =
        Future.failed(AuthenticationError("Authentication failure"))
      override def executionContext: ActionExecutionContext = actionExecutionContext
    }

  /**
   * Entry point: starts a Builder for the endpoint with no extra checks.
   */
  def apply[In, Out](endpoint: Endpoint[_, In, _, Out, _]): Builder[In, Out] = new Builder(endpoint, Nil)

  private val toResponseBody: PlayToResponseBody = new PlayToResponseBody()
  /**
   * Hands the body over as an unread byte Source, always as Right, so body parsing never rejects a
   * request; actionBuilder shares this parser with every action.
   */
  private val streamParser: BodyParser[PekkoStreams.BinaryStream] =
    BodyParser { _ =>
      Accumulator.source[ByteString].map(Right.apply)
    }
  private val actionBuilder: ActionBuilderImpl[PekkoStreams.BinaryStream] =
    new ActionBuilderImpl(streamParser)(actionExecutionContext)

  /**
   * Decodes in two stages: DecodeBasicInputs reads the non-body inputs, decodeBody adds the body
   * value, and InputValue assembles them into In. Decode failures are answered by
   * handleDecodeErrors; exceptions thrown directly by body or carried in its Future go to
   * errorHandler.onServerError.
   */
  private def decodeInput[In](endpoint: Endpoint[_, In, _, _, _], request: RequestHeader, serverRequest: ServerRequest)(
      body: In => Future[Result]
  ): Future[Result] = {
    val (decodedBasicInputs, _) = DecodeBasicInputs(endpoint.input, DecodeInputsContext(serverRequest))
    logger.trace(s"decodedBasicInputs = $decodedBasicInputs")
    // A fresh request body reader is built on every call.
    val requestBody = makeRequestBody()
    val span        = Kamon.spanBuilder("endpoint:decodeInput").doNotTrackMetrics().start()

    decodeBody(serverRequest, decodedBasicInputs, requestBody).flatMap {
      case values: DecodeBasicInputsResult.Values =>
        InputValue(endpoint.input, values) match {
          case InputValueResult.Value(params, _) =>
            // params holds the decoded values untyped; the cast relies on the endpoint input
            // producing In.
            val in = params.asAny.asInstanceOf[In]
            // The decode span ends before the handler runs, so it measures decoding only.
            span.finish()
            (try body(in)
            catch { case NonFatal(e) => errorHandler.onServerError(request, e) })
              .recoverWith { case NonFatal(e) => errorHandler.onServerError(request, e) }
          case InputValueResult.Failure(input, failure) =>
            span.fail("decodeFailure")
            handleDecodeErrors(request, input, failure)
        }
      case DecodeBasicInputsResult.Failure(input, failure) =>
        span.fail("decodeFailure")
        handleDecodeErrors(request, input, failure)
    }
  }

  /**
   * Fills in the body for requests whose basic inputs decoded: one-of bodies pick a variant by the
   * request Content-Type, streaming bodies get the byte stream, and endpoints without a body pass
   * their values through.
   */
  private def decodeBody(
      request: ServerRequest,
      result: DecodeBasicInputsResult,
      requestBody: MdcSafeRequestBody
  ): Future[DecodeBasicInputsResult] =
    result match {
      case values: DecodeBasicInputsResult.Values =>
        values.bodyInputWithIndex match {
          case Some((Left(oneOfBodyInput), _)) =>
            val decodeRes = oneOfBodyInput
              .chooseBodyToDecode(request.contentTypeParsed)
              .asInstanceOf[Option[Either[EndpointIO.Body[Any, Any], EndpointIO.StreamBodyWrapper[Any, Any]]]]
            decodeRes match {
              case Some(Left(body))  => decodeBody(requestBody, values, body, request)
              case Some(Right(body)) => decodeStreamingBody(request, values, body, requestBody)
              // No variant matches the request's content type, so a Mismatch failure is produced.
              case None              => unsupportedInputMediaTypeResponse(request, oneOfBodyInput)
            }
          case Some((Right(bodyInput), _)) =>
            decodeStreamingBody(request, values, bodyInput.asInstanceOf[EndpointIO.StreamBodyWrapper[Any, Any]], requestBody)
          case None => values.pure[Future]
        }
      case failure: DecodeBasicInputsResult.Failure => failure.pure[Future]
    }

  private def decodeStreamingBody(
      request: ServerRequest,
      values: DecodeBasicInputsResult.Values,
      bodyInput: EndpointIO.StreamBodyWrapper[Any, Any],
      requestBody: MdcSafeRequestBody
  ): Future[DecodeBasicInputsResult] = {
    // The codec receives the stream itself, so the body is not read here.
    val result = bodyInput.codec.decode(requestBody.toStream(request, None))
    (result match {
      case DecodeResult.Value(bodyV) => values.setBodyInputValue(bodyV)
      case failure: DecodeResult.Failure =>
        DecodeBasicInputsResult.Failure(bodyInput, failure)
    }).pure[Future]
  }

  /**
   * Reads the body as the endpoint's raw body type and decodes it; on failure the files created
   * while reading are deleted one after another before the failure is returned.
   */
  private def decodeBody[RAW, T](
      requestBody: MdcSafeRequestBody,
      values: DecodeBasicInputsResult.Values,
      bodyInput: EndpointIO.Body[RAW, T],
      request: ServerRequest
  ): Future[DecodeBasicInputsResult] =
    requestBody.toRaw(request, bodyInput.bodyType, None).flatMap { v =>
      bodyInput.codec.decode(v.value) match {
        case DecodeResult.Value(bodyV) => values.setBodyInputValue(bodyV).pure[Future]
        case failure: DecodeResult.Failure =>
          v.createdFiles
            .foldLeft(Future.unit)((u, file) => u.flatMap(_ => deleteFile(file)))
            .map(_ => DecodeBasicInputsResult.Failure(bodyInput, failure))
      }
    }

  /**
   * Expected lists the ranges of all variants joined with ", or: "; actual is the request
   * Content-Type, or an empty string when there is none.
   */
  private def unsupportedInputMediaTypeResponse(
      request: ServerRequest,
      oneOfBodyInput: EndpointIO.OneOfBody[_, _]
  ): Future[DecodeBasicInputsResult] = {
    val failure = DecodeBasicInputsResult.Failure(
      oneOfBodyInput.asInstanceOf[EndpointInput.Basic[Any]],
      DecodeResult.Mismatch(oneOfBodyInput.variants.map(_.range).mkString(", or: "), request.contentType.getOrElse(""))
    )
    (failure: DecodeBasicInputsResult).pure[Future]
  }

  private def deleteFile(file: FileRange): Future[Unit] =
    serverOptions.deleteFile(file.file)

  /**
   * PlayRequestBody is built through its first declared constructor with the server options and
   * the materializer; setAccessible lets reflection call it whatever its access level. The result
   * is wrapped in MdcSafeRequestBody with the action execution context.
   */
  private def makeRequestBody(): MdcSafeRequestBody = {
    // tapir's PlayRequestBody is instantiated through reflection
    val cls         = Class.forName("sttp.tapir.server.play.PlayRequestBody")
    val constructor = cls.getDeclaredConstructors()(0)
    constructor.setAccessible(true)
    val raw = constructor.newInstance(serverOptions, EntrypointWithEndpoint.this.mat).asInstanceOf[RequestBody[Future, PekkoStreams]]
    new MdcSafeRequestBody(raw)(actionExecutionContext)
  }

  /**
   * Makes the context path end with a slash: a context of /app becomes /app/, while / is kept.
   */
  private def toServerRequest(request: RequestHeader): ServerRequest = {
    val prefixTrailingSlash =
      if (httpConfiguration.context.endsWith("/")) httpConfiguration.context
      else s"${httpConfiguration.context}/"
    PlayServerRequest(request, request, prefixTrailingSlash)
  }

  /**
   * Encodes the result through the endpoint output, picking formats from the request's Accept
   * types, and uses 200 when the output sets no status. A given request id is added as a
   * request-id header.
   */
  private def toPlayResult[Out](result: Out, output: EndpointOutput[Out], request: ServerRequest, requestId: Option[String] = None): Result = {
    val outputValues =
      new EncodeOutputs(toResponseBody, request.acceptsContentTypes.getOrElse(Nil))
        .apply(output, ParamsAsAny(result), OutputValues.empty)
    val statusCode  = outputValues.statusCode.getOrElse(StatusCode.Ok).code
    val headers     = Headers(outputValues.headers)
    val playHeaders = toPlayHeaders(headers)
    val playHeadersWithRequestId = requestId match {
      case None                => playHeaders
      case Some(id)            => playHeaders + ("request-id" -> id)
    }
    outputValues.body match {

      case Some(bodyFromHeaders) =>
        // A Left body aborts with a runtime error; only Right Play entities are handled.
        bodyFromHeaders(headers) match {
          case Left(_) => sys.error("Unsupported flow")
          case Right(playBody) =>
            // A Content-Type from the encoded headers wins over the entity's own; toPlayHeaders
            // drops it from the Play headers, so it is applied to the entity here.
            val contentType               = headers.header(HeaderNames.CONTENT_TYPE).orElse(playBody.contentType)
            val updatedEntity: HttpEntity = contentType.map(playBody.as).getOrElse(playBody)

            Result(
              header = ResponseHeader(statusCode, playHeadersWithRequestId),
              body = updatedEntity
            )
        }
      // Outputs without a body keep their status and headers, with an empty entity.
      case None => Result(ResponseHeader(statusCode, playHeadersWithRequestId), HttpEntity.NoEntity)
    }
  }

  /**
   * Groups repeated headers by exact name in order, so two X-A headers a and b become "a, b";
   * Set-Cookie values are joined with ";;", the separator Play splits combined cookies on.
   * Content-Type, Content-Length and Transfer-Encoding are then removed because the entity carries
   * them.
   */
  private def toPlayHeaders(headers: Headers): Map[String, String] =
    headers.headers
      .foldLeft(Map.empty[String, List[String]]) { (a, b) =>
        if (a.contains(b.name)) a + (b.name -> (a(b.name) :+ b.value)) else a + (b.name -> List(b.value))
      }
      .map { case (key, value) =>
        if (key == HeaderNames.SET_COOKIE) key -> value.mkString(";;") else key -> value.mkString(", ")
      }
      .filterNot(allowToSetExplicitly)

  /**
   * True for the three entity headers, which the caller removes; the name match is case-sensitive.
   */
  private def allowToSetExplicitly(header: (String, String)): Boolean =
    List(HeaderNames.CONTENT_TYPE, HeaderNames.CONTENT_LENGTH, HeaderNames.TRANSFER_ENCODING).contains(header._1)

  /**
   * Maps a decode failure to a domain error and lets the error handler render it. Multiple
   * failures are mapped recursively, JSON decode errors keep the underlying exception and also
   * pass it as a JsResultException when it is one, and validation errors become attribute errors
   * whose names join the field path with dots and carry the custom message when present.
   */
  private def handleDecodeErrors(request: RequestHeader, input: EndpointInput[_], failure: DecodeResult.Failure): Future[Result] = {
    logger.debug(s"Decoding error for ${input.show}: $failure")
    def toError(failure: DecodeResult.Failure): GenericError =
      failure match {
        case DecodeResult.Missing => BadRequestError(s"Missing input ${input.show}")
        case DecodeResult.Multiple(vs) =>
          MultiError(
            s"Multiple errors for input ${input.show}",
            vs.map {
              case f: DecodeResult.Failure => toError(f)
              case other                   => BadRequestError(other.toString)
            }
          )
        case DecodeResult.Error(original, error) =>
          error match {
            case jde: DecodeResult.Error.JsonDecodeException => InvalidJsonError(Try(jde.underlying.asInstanceOf[JsResultException]).toOption, jde.underlying)
            case _                                           => BadRequestError(s"Error while decoding input ${input.show} with '$original': $error")
          }
        case DecodeResult.Mismatch(expected, actual) =>
          BadRequestError(s"Mismatch for ${input.show}, expected '$expected', actual '$actual'")
        case DecodeResult.InvalidValue(errors) =>
          AttributeCheckingError(
            errors
              .map(fieldError =>
                InvalidFormatAttributeError(
                  fieldError.path.mkString("."),
                  "",
                  fieldError.customMessage.fold[Set[String]](Set.empty)(Set(_)),
                  JsString("")
                )
              )
          )
      }

    val error = toError(failure)
    errorHandler.onServerError(request, error)
  }

  /**
   * Metric tag for the endpoint: its declared name, or the endpointShow rendering when it has
   * none.
   */
  private def endpointToTag(endpoint: Endpoint[_, _, _, _, _]): String =
    endpoint.info.name.getOrElse(endpointShow(endpoint))
}
