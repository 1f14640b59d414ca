package org.cyvetra.scalligraph.auth.sso

import org.pac4j.core.client.Client

/**
 * A pac4j client, and the profile attribute that holds the login (else the profile id is the login).
 */
case class SSOClient(client: Client, mapperIDPLoginKey: Option[String]) {
  def is(name: String): Boolean = client.getName == name
}
