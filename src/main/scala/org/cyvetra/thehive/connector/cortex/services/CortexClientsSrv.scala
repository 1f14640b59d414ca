package org.cyvetra.thehive.connector.cortex.services

import play.api.Configuration

/**
 * The cortex servers of the connector, as configured under `cortex.servers` (one object per server).
 */
class CortexClientsSrv(configuration: Configuration) {
  def countConfigured: Int = configuration.getOptional[Seq[Configuration]]("cortex.servers").getOrElse(Nil).size
}
