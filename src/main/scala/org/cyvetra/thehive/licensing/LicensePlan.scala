package org.cyvetra.thehive.licensing

/**
 * The licence plans; cortexQuota is the number of cortex servers the plan allows.
 */
sealed abstract class LicensePlan(val cortexQuota: Int)

object LicensePlan {
  case object No        extends LicensePlan(1)
  case object Community extends LicensePlan(1)
  case object Gold      extends LicensePlan(3)
  case object Platinum  extends LicensePlan(10)
  case object One       extends LicensePlan(10)
}
