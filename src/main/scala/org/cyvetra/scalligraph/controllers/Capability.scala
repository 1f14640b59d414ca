package org.cyvetra.scalligraph.controllers

/**
 * A feature of the application that an endpoint may require.
 */
case class Capability(name: String)
