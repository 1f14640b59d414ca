package org.cyvetra.scalligraph.auth.pac4j

import org.pac4j.core.context.{Cookie, WebContext}
import play.api.mvc.{AnyContent, Request, RequestHeader, Result, Cookie => PlayCookie}

import java.util.Optional
import scala.collection.mutable
import scala.jdk.CollectionConverters._
import scala.jdk.OptionConverters._

/**
 * pac4j's view of a Play request. What pac4j sets on the response (headers, content type, cookies)
 * is collected here, and `updateResult` puts it on the Play result that answers the request.
 */
class ScalaPlayWebContext(request: RequestHeader) extends WebContext {
  private val attributes: mutable.Map[String, AnyRef]     = mutable.Map.empty
  private val responseHeaders: mutable.Map[String, String] = mutable.LinkedHashMap.empty
  private val responseCookies: mutable.Buffer[Cookie]      = mutable.ListBuffer.empty
  private var responseContentType: Option[String]          = None

  /**
   * The query string, and the fields of a form body (an identity provider may post its answer).
   */
  private lazy val parameters: Map[String, Seq[String]] = {
    val formFields = request match {
      case r: Request[_] =>
        r.body match {
          case body: AnyContent                   => body.asFormUrlEncoded.getOrElse(Map.empty)
          case body: Map[String, Seq[String]] @unchecked => body
          case _                                  => Map.empty[String, Seq[String]]
        }
      case _ => Map.empty[String, Seq[String]]
    }
    formFields.foldLeft(request.queryString) { case (params, (name, values)) => params.updated(name, params.getOrElse(name, Nil) ++ values) }
  }

  override def getRequestParameter(name: String): Optional[String] = parameters.get(name).flatMap(_.headOption).toJava

  override def getRequestParameters: java.util.Map[String, Array[String]] = parameters.map { case (k, v) => k -> v.toArray }.asJava

  override def getRequestAttribute(name: String): Optional[AnyRef] = attributes.get(name).toJava

  override def setRequestAttribute(name: String, value: Any): Unit = attributes.update(name, value.asInstanceOf[AnyRef])

  override def getRequestHeader(name: String): Optional[String] = request.headers.get(name).toJava

  override def getRequestMethod: String = request.method

  override def getRemoteAddr: String = request.remoteAddress

  override def setResponseHeader(name: String, value: String): Unit = responseHeaders.update(name, value)

  override def getResponseHeader(name: String): Optional[String] = responseHeaders.get(name).toJava

  override def setResponseContentType(content: String): Unit = responseContentType = Some(content)

  override def getServerName: String = request.domain

  /**
   * The port of the Host header, else the scheme's default one.
   */
  override def getServerPort: Int =
    request.host.split(':') match {
      case Array(_, port) if port.forall(_.isDigit) && port.nonEmpty => port.toInt
      case _                                                         => if (request.secure) 443 else 80
    }

  override def getScheme: String = if (request.secure) "https" else "http"

  override def isSecure: Boolean = request.secure

  override def getFullRequestURL: String = s"$getScheme://${request.host}${request.uri}"

  override def getRequestCookies: java.util.Collection[Cookie] =
    request.cookies.map { playCookie =>
      val cookie = new Cookie(playCookie.name, playCookie.value)
      playCookie.domain.foreach(cookie.setDomain)
      cookie.setPath(playCookie.path)
      cookie.setSecure(playCookie.secure)
      cookie.setHttpOnly(playCookie.httpOnly)
      cookie
    }.toSeq.asJavaCollection

  override def addResponseCookie(cookie: Cookie): Unit = responseCookies += cookie

  override def getPath: String = request.path

  /**
   * Adds the headers, the content type and the cookies that pac4j set on the response. A pac4j
   * cookie's negative max age means a cookie for the browser session.
   */
  def updateResult(result: Result): Result = {
    val cookies = responseCookies.map { cookie =>
      PlayCookie(
        name = cookie.getName,
        value = cookie.getValue,
        maxAge = Some(cookie.getMaxAge).filter(_ >= 0),
        path = Option(cookie.getPath).getOrElse("/"),
        domain = Option(cookie.getDomain),
        secure = cookie.isSecure,
        httpOnly = cookie.isHttpOnly,
        sameSite = Option(cookie.getSameSitePolicy).flatMap(PlayCookie.SameSite.parse)
      )
    }
    val withHeaders = result.withHeaders(responseHeaders.toSeq: _*).withCookies(cookies.toSeq: _*)
    responseContentType.fold(withHeaders)(withHeaders.as)
  }
}
