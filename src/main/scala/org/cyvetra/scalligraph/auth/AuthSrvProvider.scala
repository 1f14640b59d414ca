package org.cyvetra.scalligraph.auth

import play.api.Configuration

import scala.util.Try

/**
 * Builds an AuthSrv from its settings. `validateConfiguration` checks the settings without building
 * the service; both give a Failure, not an exception, when the settings are wrong.
 */
trait AuthSrvProvider {
  val name: String
  def validateConfiguration(config: Configuration): Try[Configuration]
  def apply(config: Configuration): Try[AuthSrv]
}
