package org.cyvetra.scalligraph.services.config

import play.api.Configuration

/**
 * The settings of the application.
 */
class ApplicationConfig(val configuration: Configuration)
