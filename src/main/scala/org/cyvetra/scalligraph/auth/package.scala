package org.cyvetra.scalligraph

package object auth {

  /**
   * The auth context that UserSrv gives for a user, before the request is authenticated with it.
   */
  type PreAuthContext = AuthContext
}
