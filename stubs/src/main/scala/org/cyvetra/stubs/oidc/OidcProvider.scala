// Stand-in for an OpenID Connect identity provider (sign-in services are not rebuilt here), for
// logging in through the SSO part by hand and in tests. It serves the discovery document, an
// authorization endpoint that signs in the user of its settings without asking anything and sends
// the browser back to the client with a code and the state, a token endpoint that gives an
// RS256-signed ID token (with the nonce that the client sent) for that code, and the JWKS.
// It listens on 127.0.0.1, on the port of its settings; `main` starts it on its own.
package org.cyvetra.stubs.oidc

import com.nimbusds.jose.crypto.RSASSASigner
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator
import com.nimbusds.jose.jwk.{JWKSet, RSAKey}
import com.nimbusds.jose.{JWSAlgorithm, JWSHeader}
import com.nimbusds.jwt.{JWTClaimsSet, SignedJWT}
import com.sun.net.httpserver.{HttpExchange, HttpServer}
import com.typesafe.config.{Config, ConfigFactory}
import play.api.libs.json.{JsValue, Json}

import java.net.{InetSocketAddress, URLDecoder, URLEncoder}
import java.nio.charset.StandardCharsets
import java.security.SecureRandom
import java.util.{Base64, Date}
import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters._

/**
 * `clients` maps each client id to its secret; `user` holds the claims of the user who is signed
 * in, `sub` (the user's id) among them.
 */
class OidcProvider(port: Int, clients: Map[String, String], user: Map[String, String]) {
  private case class Grant(clientId: String, redirectUri: String, nonce: Option[String])

  private val server                  = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0)
  val issuer: String                  = s"http://127.0.0.1:${server.getAddress.getPort}"
  val discoveryUri: String            = s"$issuer/.well-known/openid-configuration"
  private val key: RSAKey             = new RSAKeyGenerator(2048).keyID("stand-in").generate()
  private val grants                  = TrieMap.empty[String, Grant]
  private val random                  = new SecureRandom
  private val tokenLifetimeSeconds    = 3600

  server.createContext("/.well-known/openid-configuration", exchange => handle(exchange)(_ => discovery()))
  server.createContext("/authorize", exchange => handle(exchange)(authorize))
  server.createContext("/token", exchange => handle(exchange)(token))
  server.createContext("/jwks", exchange => handle(exchange)(_ => json(200, Json.parse(new JWKSet(key.toPublicJWK).toString))))

  def start(): OidcProvider = {
    server.start()
    this
  }

  def stop(): Unit = server.stop(0)

  private case class Answer(status: Int, headers: Map[String, String], body: String)

  private def json(status: Int, body: JsValue): Answer =
    Answer(status, Map("Content-Type" -> "application/json", "Cache-Control" -> "no-store"), Json.stringify(body))

  private def error(status: Int, code: String, description: String): Answer =
    json(status, Json.obj("error" -> code, "error_description" -> description))

  private def handle(exchange: HttpExchange)(answer: HttpExchange => Answer): Unit = {
    val Answer(status, headers, body) = answer(exchange)
    val bytes                         = body.getBytes(StandardCharsets.UTF_8)
    headers.foreach { case (name, value) => exchange.getResponseHeaders.add(name, value) }
    exchange.sendResponseHeaders(status, if (bytes.isEmpty) -1 else bytes.length.toLong)
    if (bytes.nonEmpty) exchange.getResponseBody.write(bytes)
    exchange.close()
  }

  private def decodeForm(text: String): Map[String, String] =
    Option(text)
      .filter(_.nonEmpty)
      .fold(Map.empty[String, String]) {
        _.split('&').toSeq.map(_.split("=", 2)).collect {
          case Array(name, value) => URLDecoder.decode(name, StandardCharsets.UTF_8) -> URLDecoder.decode(value, StandardCharsets.UTF_8)
          case Array(name)        => URLDecoder.decode(name, StandardCharsets.UTF_8) -> ""
        }.toMap
      }

  private def randomValue(): String = {
    val bytes = new Array[Byte](24)
    random.nextBytes(bytes)
    Base64.getUrlEncoder.withoutPadding.encodeToString(bytes)
  }

  private def discovery(): Answer =
    json(
      200,
      Json.obj(
        "issuer"                                -> issuer,
        "authorization_endpoint"                -> s"$issuer/authorize",
        "token_endpoint"                        -> s"$issuer/token",
        "jwks_uri"                              -> s"$issuer/jwks",
        "response_types_supported"              -> Seq("code"),
        "subject_types_supported"               -> Seq("public"),
        "id_token_signing_alg_values_supported" -> Seq("RS256"),
        "scopes_supported"                      -> Seq("openid", "profile", "email"),
        "token_endpoint_auth_methods_supported" -> Seq("client_secret_basic", "client_secret_post"),
        "claims_supported"                      -> (user.keySet ++ Set("iss", "aud", "exp", "iat", "nonce")).toSeq.sorted
      )
    )

  /**
   * Signs the user in at once and sends the browser back to redirect_uri with a code and the state.
   */
  private def authorize(exchange: HttpExchange): Answer = {
    val params = decodeForm(exchange.getRequestURI.getRawQuery)
    (params.get("response_type"), params.get("client_id"), params.get("redirect_uri")) match {
      case (Some("code"), Some(clientId), Some(redirectUri)) if clients.contains(clientId) =>
        val code = randomValue()
        grants.put(code, Grant(clientId, redirectUri, params.get("nonce")))
        val answer = ("code" -> code) +: params.get("state").map("state" -> _).toSeq
        val query  = answer.map { case (name, value) => s"$name=${URLEncoder.encode(value, StandardCharsets.UTF_8)}" }.mkString("&")
        Answer(302, Map("Location" -> s"$redirectUri${if (redirectUri.contains('?')) "&" else "?"}$query"), "")
      case (Some("code"), Some(_), Some(_)) => error(400, "unauthorized_client", "unknown client_id")
      case _                                => error(400, "invalid_request", "response_type=code, client_id and redirect_uri are required")
    }
  }

  /**
   * The client (client_secret_basic or client_secret_post) trades a code for the ID token of the
   * user who was signed in; a code is good once, for the client and redirect_uri it was given to.
   */
  private def token(exchange: HttpExchange): Answer = {
    val form = decodeForm(new String(exchange.getRequestBody.readAllBytes(), StandardCharsets.UTF_8))
    val credentials = Option(exchange.getRequestHeaders.getFirst("Authorization"))
      .filter(_.startsWith("Basic "))
      .map(header => new String(Base64.getDecoder.decode(header.drop(6).trim), StandardCharsets.UTF_8).split(":", 2))
      .collect { case Array(id, secret) => URLDecoder.decode(id, StandardCharsets.UTF_8) -> URLDecoder.decode(secret, StandardCharsets.UTF_8) }
      .orElse(form.get("client_id").zip(form.get("client_secret")))
    credentials match {
      case Some((clientId, secret)) if clients.get(clientId).contains(secret) =>
        form.get("code").flatMap(grants.remove) match {
          case _ if !form.get("grant_type").contains("authorization_code") => error(400, "unsupported_grant_type", "only authorization_code is supported")
          case Some(grant) if grant.clientId == clientId && form.get("redirect_uri").contains(grant.redirectUri) =>
            json(
              200,
              Json.obj(
                "access_token" -> randomValue(),
                "token_type"   -> "Bearer",
                "expires_in"   -> tokenLifetimeSeconds,
                "id_token"     -> idToken(clientId, grant.nonce)
              )
            )
          case _ => error(400, "invalid_grant", "unknown or used code, or another client or redirect_uri")
        }
      case _ => error(401, "invalid_client", "unknown client or wrong secret")
    }
  }

  private def idToken(clientId: String, nonce: Option[String]): String = {
    val now = System.currentTimeMillis()
    val claims = user
      .foldLeft(new JWTClaimsSet.Builder()) { case (builder, (name, value)) => builder.claim(name, value) }
      .issuer(issuer)
      .audience(clientId)
      .issueTime(new Date(now))
      .expirationTime(new Date(now + tokenLifetimeSeconds * 1000L))
    nonce.foreach(claims.claim("nonce", _))
    val jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID).build(), claims.build())
    jwt.sign(new RSASSASigner(key))
    jwt.serialize()
  }
}

object OidcProvider {

  /**
   * The defaults of the settings, under "oidcProvider".
   */
  val defaults: Config = ConfigFactory.parseString("""
    oidcProvider {
      port = 9001
      clients { example = example-secret }
      user { sub = alice, name = Alice, email = "alice@example.org" }
    }
  """)

  def apply(config: Config): OidcProvider = {
    val settings = config.withFallback(defaults).getConfig("oidcProvider")
    def strings(path: String): Map[String, String] =
      settings.getObject(path).unwrapped().asScala.map { case (name, value) => name -> value.toString }.toMap
    new OidcProvider(settings.getInt("port"), strings("clients"), strings("user"))
  }

  /**
   * Settings come from system properties (-DoidcProvider.port=…) and application.conf.
   */
  def main(args: Array[String]): Unit = {
    val provider = OidcProvider(ConfigFactory.load()).start()
    println(s"OpenID Connect provider stand-in: ${provider.discoveryUri}")
  }
}
