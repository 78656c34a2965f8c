// Stand-in of the host's user model: a user's call state (here in stubs/ because the guest's host hands out the user model).
package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property

/** A user's call state. */
class RdUserTelephonyProperties {
  val isJoinedToCall: Property<Boolean> = Property(false)
}
