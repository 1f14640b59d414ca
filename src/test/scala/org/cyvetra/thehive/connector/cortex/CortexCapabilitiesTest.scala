/*
 * Checks that CortexCapabilities gives only the cortex capability to the Community and No plans
 * and adds notification from Gold on, that each plan's quota for cortex is its cortexQuota, and
 * how the quota checker counts the servers of a CortexClientsSrv.
 */
package org.cyvetra.thehive.connector.cortex

import org.cyvetra.scalligraph.controllers.Capability
import org.cyvetra.thehive.capabilities.CortexCapabilitiesDefs
import org.cyvetra.thehive.connector.cortex.services.CortexClientsSrv
import org.cyvetra.thehive.licensing.LicensePlan
import org.junit.jupiter.api.Assertions._
import org.junit.jupiter.api.Test
import play.api.Configuration

class CortexCapabilitiesTest {
  private val cortex       = Capability(CortexCapabilitiesDefs.cortex)
  private val notification = Capability(CortexCapabilitiesDefs.notification)

  @Test def fromPlanGivesNotificationFromGoldOn(): Unit = {
    Seq(LicensePlan.Community, LicensePlan.No).foreach(plan => assertEquals(Set(cortex), CortexCapabilities.fromPlan(plan), plan.toString))
    Seq(LicensePlan.Gold, LicensePlan.Platinum, LicensePlan.One)
      .foreach(plan => assertEquals(Set(cortex, notification), CortexCapabilities.fromPlan(plan), plan.toString))
  }

  @Test def quotasFromPlanGivesThePlanQuota(): Unit =
    Seq(LicensePlan.Community, LicensePlan.No, LicensePlan.Gold, LicensePlan.Platinum, LicensePlan.One)
      .foreach(plan => assertEquals(Map(cortex -> plan.cortexQuota), CortexCapabilities.quotasFromPlan(plan)))

  /**
   * The block given to quotaChecker bumps reads, so reads is still 0 once the checker is built and
   * 1 after one call: the CortexClientsSrv is built when the checker runs, not when it is made.
   */
  @Test def quotaCheckerCountsConfiguredServersWhenItRuns(): Unit = {
    var reads   = 0
    val servers = Configuration("cortex.servers" -> Seq(Map("name" -> "c1", "url" -> "http://c1"), Map("name" -> "c2", "url" -> "http://c2")))
    val checker = CortexCapabilities.quotaChecker { reads += 1; new CortexClientsSrv(servers) }(cortex)
    assertEquals(0, reads)
    assertEquals(2, checker(null))
    assertEquals(1, reads)
    // A cortex.servers value that is not a list, and a configuration without that key, both count
    // as 0 servers instead of failing.
    assertEquals(0, CortexCapabilities.quotaChecker(new CortexClientsSrv(Configuration("cortex.servers" -> "broken")))(cortex)(null))
    assertEquals(0, CortexCapabilities.quotaChecker(new CortexClientsSrv(Configuration.empty))(cortex)(null))
  }
}
