package org.cyvetra.scalligraph.models

import org.cyvetra.scalligraph.traversal.Graph

import scala.util.Try

/**
 * A graph database whose work is done in transactions.
 */
trait Database {

  /**
   * Runs body in a new transaction, committed when body succeeds and rolled back when it fails.
   */
  def tryTransaction[A](body: Graph => Try[A]): Try[A]

  /**
   * Runs body in a read-only transaction, which is always rolled back.
   */
  def roTransaction[A](body: Graph => A): A
}
