/*
 * The five statuses a cortex job can take, as case objects of a sealed trait.
 */
package org.cyvetra.thehive.connector.cortex.models

/**
 * The statuses of a cortex job.
 */
sealed trait JobStatus

object JobStatus {
  case object Waiting    extends JobStatus
  case object InProgress extends JobStatus
  case object Success    extends JobStatus
  case object Failure    extends JobStatus
  case object Deleted    extends JobStatus
}
