package org.cyvetra.thehive.connector.cortex.models

import java.util.Date

/**
 * An operation that a cortex responder asks to run.
 */
trait ActionOperation

/**
 * Only data, dataType and message are required; every other field may be None.
 */
case class AddObservable(
    data: String,
    dataType: String,
    message: String,
    tlp: Option[Int],
    pap: Option[Int],
    ioc: Option[Boolean],
    sighted: Option[Boolean],
    sightedAt: Option[Date],
    ignoreSimilarity: Option[Boolean],
    tags: Option[Seq[String]]
) extends ActionOperation
