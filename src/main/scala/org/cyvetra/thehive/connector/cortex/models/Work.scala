/*
 * Declares a Cortex job's fields: worker, status, run dates, optional report, Cortex identifiers
 * and raw JSON operations.
 */
package org.cyvetra.thehive.connector.cortex.models

import java.util.Date

import play.api.libs.json.JsObject

trait Work {
  val workerId: String
  val workerName: String
  val workerDefinition: String
  val status: JobStatus
  val startDate: Date
  val endDate: Date
  val report: Option[JsObject]
  val cortexId: String
  val cortexJobId: String
  val operations: Seq[JsObject]
}
