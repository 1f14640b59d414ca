/*
 * Maps a license plan to the Cortex capabilities and quotas it grants, and builds a checker that
 * counts configured Cortex clients for the cortex capability. Gold adds notification to the
 * community set, while Platinum and One also add an empty set, so they grant the same as Gold.
 */
package org.cyvetra.thehive.connector.cortex

import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.scalligraph.traversal.Graph
import org.cyvetra.thehive.capabilities.CortexCapabilitiesDefs
import org.cyvetra.thehive.connector.cortex.services._
import org.cyvetra.thehive.licensing.LicensePlan

import scala.util.Try

object CortexCapabilities {
  def fromPlan(plan: LicensePlan): Set[Capability] = {
    val community = Set(Capability(CortexCapabilitiesDefs.cortex))
    val gold      = Set(Capability(CortexCapabilitiesDefs.notification))
    val platinum  = Set[Capability]()

    plan match {
      case LicensePlan.Gold                       => community ++ gold
      case LicensePlan.Platinum | LicensePlan.One => community ++ gold ++ platinum
      case LicensePlan.Community | LicensePlan.No => community
    }
  }

  def quotasFromPlan(plan: LicensePlan): Map[Capability, Int] = Map(
    Capability(CortexCapabilitiesDefs.cortex) -> plan.cortexQuota
  )

  def quotaChecker(cortexClientsSrv: => CortexClientsSrv): Map[Capability, Graph => Int] = Map(
    Capability(CortexCapabilitiesDefs.cortex) -> { _ =>
      // Any exception while counting, including one from resolving the by-name service, counts as
      // zero; the Graph argument is ignored.
      Try(cortexClientsSrv.countConfigured).getOrElse(0)
    }
  )
}
