package org.cyvetra.scalligraph.controllers

import play.api.mvc.RequestHeader
import sttp.model.{Header, Method, QueryParams, Uri}
import sttp.tapir.model.{ConnectionInfo, ServerRequest}
import sttp.tapir.{AttributeKey, AttributeMap}

import java.net.{InetSocketAddress, URLDecoder}
import java.nio.charset.StandardCharsets

/**
 * tapir's view of a Play request. `underlying` is the Play request itself, whose body request
 * body readers stream. `prefix` is the HTTP context ending with a slash ("/" or "/api/"); the path
 * segments are those below it, so endpoints are matched without the context.
 */
case class PlayServerRequest(requestHeader: RequestHeader, underlying: Any, prefix: String, attributes: AttributeMap = AttributeMap.Empty)
    extends ServerRequest {

  override def method: Method = Method(requestHeader.method)

  /**
   * Absolute when the request names its host, e.g. http://localhost/api/v1/case?range=all.
   */
  override lazy val uri: Uri =
    if (requestHeader.host.isEmpty) Uri.unsafeParse(requestHeader.uri)
    else Uri.unsafeParse(s"${if (requestHeader.secure) "https" else "http"}://${requestHeader.host}${requestHeader.uri}")

  override lazy val headers: Seq[Header] = requestHeader.headers.headers.map { case (name, value) => Header(name, value) }

  override def protocol: String = requestHeader.version

  /**
   * Play gives the remote address without its port, so the port is 0.
   */
  override def connectionInfo: ConnectionInfo =
    ConnectionInfo(None, Some(new InetSocketAddress(requestHeader.connection.remoteAddress, 0)), Some(requestHeader.secure))

  override def queryParameters: QueryParams = QueryParams.fromMultiSeq(requestHeader.queryString.toSeq)

  /**
   * Percent-decoded segments of the path below the prefix: with prefix "/api/", "/api/v1/case/%7E1"
   * gives v1, case and ~1, and "/api" gives none.
   */
  override lazy val pathSegments: List[String] = {
    val path = requestHeader.path
    val belowPrefix =
      if (path.startsWith(prefix)) path.drop(prefix.length)
      else if (s"$path/" == prefix) ""
      else path.stripPrefix("/")
    if (belowPrefix.isEmpty) Nil
    else belowPrefix.split("/", -1).toList.map(segment => URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8))
  }

  override def attribute[T](key: AttributeKey[T]): Option[T] = attributes.get(key)

  override def attribute[T](key: AttributeKey[T], value: T): PlayServerRequest = copy(attributes = attributes.put(key, value))

  override def withUnderlying(underlying: Any): ServerRequest = copy(underlying = underlying)
}
