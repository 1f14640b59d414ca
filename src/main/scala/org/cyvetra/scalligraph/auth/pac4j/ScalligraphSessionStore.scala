package org.cyvetra.scalligraph.auth.pac4j

import org.cyvetra.scalligraph.auth.AuthSrv
import org.pac4j.core.context.session.SessionStore
import org.pac4j.core.context.{Cookie, WebContext}

import java.nio.charset.StandardCharsets
import java.security.{MessageDigest, SecureRandom}
import java.util.{Base64, Optional}
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import scala.collection.concurrent.TrieMap
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._

/**
 * pac4j's sessions, kept in the memory of this server for as long as it runs. A session id is a random value followed by its HMAC-SHA256
 * under the secret, so an id that was not made here is refused before any look-up. The browser
 * carries the id in the cookie named after the application's AuthSrv ("<name>-session").
 *
 * A login starts with a redirection to the identity provider that SSOAuthSrv answers itself, so a
 * cookie set then does not reach the browser. What the browser brings back to the callback is the
 * `state` parameter, and OidcClientProvider makes the session id the state: a request without a
 * session cookie finds its session from its `state` parameter. The callback's answer, which pac4j
 * builds from the context, renews the session and sets the cookie.
 */
class ScalligraphSessionStore(authSrv: AuthSrv, secret: String) extends SessionStore {
  private val cookieName: String  = s"${authSrv.name}-session"
  private val stateParameter      = "state"
  private val idAttribute: String = s"${getClass.getName}.sessionId"
  private val sessions            = TrieMap.empty[String, TrieMap[String, AnyRef]]
  private val random              = new SecureRandom

  private def sign(value: String): String = {
    val mac = Mac.getInstance("HmacSHA256")
    mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"))
    Base64.getUrlEncoder.withoutPadding.encodeToString(mac.doFinal(value.getBytes(StandardCharsets.UTF_8)))
  }

  private def isSigned(sessionId: String): Boolean =
    sessionId.split('.') match {
      case Array(value, signature) => MessageDigest.isEqual(sign(value).getBytes(StandardCharsets.UTF_8), signature.getBytes(StandardCharsets.UTF_8))
      case _                       => false
    }

  private def newSessionId(): String = {
    val bytes = new Array[Byte](32)
    random.nextBytes(bytes)
    val value = Base64.getUrlEncoder.withoutPadding.encodeToString(bytes)
    s"$value.${sign(value)}"
  }

  /**
   * A session that exists here, named by this request: the one it already uses, else its cookie,
   * else its state parameter.
   */
  private def currentSessionId(context: WebContext): Option[String] =
    context
      .getRequestAttribute(idAttribute)
      .toScala
      .map(_.toString)
      .filter(sessions.contains)
      .orElse(context.getRequestCookies.asScala.find(_.getName == cookieName).map(_.getValue).filter(isKnown))
      .orElse(context.getRequestParameter(stateParameter).toScala.filter(isKnown))

  private def isKnown(sessionId: String): Boolean = isSigned(sessionId) && sessions.contains(sessionId)

  private def useSession(context: WebContext, sessionId: String): Unit = {
    context.setRequestAttribute(idAttribute, sessionId)
    setCookie(context, sessionId, -1)
  }

  /**
   * A negative max age keeps the cookie for the browser's session, 0 removes it.
   */
  private def setCookie(context: WebContext, value: String, maxAge: Int): Unit = {
    val cookie = new Cookie(cookieName, value)
    cookie.setPath("/")
    cookie.setMaxAge(maxAge)
    cookie.setHttpOnly(true)
    cookie.setSecure(context.isSecure)
    cookie.setSameSitePolicy("Lax")
    context.addResponseCookie(cookie)
  }

  private def createSession(context: WebContext): String = {
    val sessionId = newSessionId()
    sessions.put(sessionId, TrieMap.empty)
    useSession(context, sessionId)
    sessionId
  }

  override def getSessionId(context: WebContext, createSession: Boolean): Optional[String] =
    currentSessionId(context)
      .orElse(if (createSession) Some(this.createSession(context)) else None)
      .toJava

  override def get(context: WebContext, key: String): Optional[AnyRef] =
    currentSessionId(context).flatMap(sessions.get).flatMap(_.get(key)).toJava

  /**
   * A null value removes the key.
   */
  override def set(context: WebContext, key: String, value: Any): Unit = {
    val sessionId = currentSessionId(context).getOrElse(createSession(context))
    val session   = sessions.getOrElseUpdate(sessionId, TrieMap.empty)
    if (value == null) session.remove(key) else session.put(key, value.asInstanceOf[AnyRef])
  }

  override def destroySession(context: WebContext): Boolean = {
    currentSessionId(context).foreach { sessionId =>
      sessions.remove(sessionId)
      setCookie(context, "", 0)
    }
    true
  }

  /**
   * This store has no native session to track.
   */
  override def getTrackableSession(context: WebContext): Optional[AnyRef] = Optional.empty()

  override def buildFromTrackableSession(context: WebContext, trackableSession: Any): Optional[SessionStore] = Optional.empty()

  /**
   * Moves the data to a new session id, which the answer's cookie carries; the old id is dropped.
   */
  override def renewSession(context: WebContext): Boolean = {
    val data      = currentSessionId(context).flatMap(sessions.remove).getOrElse(TrieMap.empty[String, AnyRef])
    val sessionId = newSessionId()
    sessions.put(sessionId, data)
    useSession(context, sessionId)
    true
  }
}
