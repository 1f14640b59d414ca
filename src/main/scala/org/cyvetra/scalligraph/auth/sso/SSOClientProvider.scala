package org.cyvetra.scalligraph.auth.sso

import play.api.Configuration

/**
 * Builds the clients of one kind of identity provider. `load` is given each entry of the "clients"
 * setting in turn, with the whole SSO settings, and gives no client for an entry of another kind;
 * settings that cannot build a client throw.
 */
trait SSOClientProvider {
  def load(clientConfig: Configuration, ssoConfig: Configuration): Seq[SSOClient]
}
