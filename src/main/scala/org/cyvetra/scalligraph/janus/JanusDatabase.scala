/*
 * Runs work on a JanusGraph in transactions. The graph is opened from the db.janusgraph settings.
 * Each call opens its own transaction and gives body a GraphWrapper over it, then commits or rolls
 * back once body ends.
 */
package org.cyvetra.scalligraph.janus

import org.cyvetra.scalligraph.models.Database
import org.cyvetra.scalligraph.traversal.{Graph, GraphWrapper}
import org.janusgraph.core.{JanusGraph, JanusGraphFactory}
import play.api.Configuration

import scala.util.{Failure, Success, Try}

/**
 * A JanusGraph database opened from the settings under `db.janusgraph` (JanusGraph's own keys,
 * such as storage.backend or index.search.backend).
 */
class JanusDatabase(val janusGraph: JanusGraph) extends Database {
  def this(configuration: Configuration) = this(JanusDatabase.openGraph(configuration))

  /**
   * The name of the mixed index that holds the vertices' indexed properties.
   */
  val globalIndexName: String = "global"

  override def tryTransaction[A](body: Graph => Try[A]): Try[A] = {
    val tx = janusGraph.newTransaction()
    // A body that throws is handled like one that returns a Failure, so both roll back.
    Try(body(new GraphWrapper(this, tx))).flatten match {
      case success @ Success(_) =>
        // If the commit throws, the result is a Failure even though body succeeded.
        Try(tx.commit()).flatMap(_ => success)
      case failure @ Failure(_) =>
        // The transaction is rolled back only while it is still open.
        if (tx.isOpen) tx.rollback()
        failure
    }
  }

  override def roTransaction[A](body: Graph => A): A = {
    val tx = janusGraph.buildTransaction().readOnly().start()
    try body(new GraphWrapper(this, tx))
    finally if (tx.isOpen) tx.rollback()
  }

  def close(): Unit = janusGraph.close()
}

object JanusDatabase {
  def openGraph(configuration: Configuration): JanusGraph = {
    val builder = JanusGraphFactory.build()
    configuration
      .get[Configuration]("db.janusgraph")
      .entrySet
      .foreach { case (key, value) => builder.set(key, value.unwrapped()) }
    builder.open()
  }
}
