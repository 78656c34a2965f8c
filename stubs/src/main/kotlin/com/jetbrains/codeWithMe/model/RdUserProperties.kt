// Stand-in of the host's user model: a user's properties (here in stubs/ because the guest's host hands out the user model).
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property

/** The changing state of a user: connected, and the user's call (null when not in the telephony session). */
class RdUserProperties {
  val connected: Property<Boolean> = Property(true)
  val telephonyProperty: Property<RdUserTelephonyProperties?> = Property(null)
}
