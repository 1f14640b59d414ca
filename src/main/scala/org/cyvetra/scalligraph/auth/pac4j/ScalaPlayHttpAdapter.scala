package org.cyvetra.scalligraph.auth.pac4j

import org.pac4j.core.context.WebContext
import org.pac4j.core.exception.http.{HttpAction, WithContentAction, WithLocationAction}
import org.pac4j.core.http.adapter.HttpActionAdapter
import play.api.http.{HeaderNames, MimeTypes}
import play.api.mvc.{Result, Results}

/**
 * Turns pac4j's actions into Play results: a redirection keeps its status and location, content is
 * answered as HTML, any other action is its status alone. What pac4j set on the response through
 * a ScalaPlayWebContext (cookies, headers) is added.
 */
object ScalaPlayHttpAdapter extends HttpActionAdapter {
  override def adapt(action: HttpAction, context: WebContext): Result = {
    val result = action match {
      case redirection: WithLocationAction => Results.Status(action.getCode).withHeaders(HeaderNames.LOCATION -> redirection.getLocation)
      case content: WithContentAction      => Results.Status(action.getCode)(Option(content.getContent).getOrElse("")).as(MimeTypes.HTML)
      case _                               => Results.Status(action.getCode)
    }
    context match {
      case playContext: ScalaPlayWebContext => playContext.updateResult(result)
      case _                                => result
    }
  }
}
