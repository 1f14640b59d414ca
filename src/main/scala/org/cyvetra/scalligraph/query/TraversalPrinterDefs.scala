package org.cyvetra.scalligraph.query

import org.apache.tinkerpop.gremlin.process.traversal.translator.GroovyTranslator
import org.cyvetra.scalligraph.traversal.Traversal

/**
  * Shows a traversal in messages.
  */
case class TraversalPrinterDefs(traversal: Traversal[_, _, _]) {

  /**
    * The steps of the traversal as Gremlin (for example g.V().has('name','Alice')).
    */
  def printByteCode: String = GroovyTranslator.of("g").translate(traversal.raw.asAdmin.getBytecode).getScript
}
