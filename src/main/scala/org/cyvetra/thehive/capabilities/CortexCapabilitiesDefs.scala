package org.cyvetra.thehive.capabilities

/**
 * Names of the capabilities of the cortex connector.
 */
object CortexCapabilitiesDefs {
  val cortex: String       = "cortex"
  val notification: String = "cortexNotification"
}
