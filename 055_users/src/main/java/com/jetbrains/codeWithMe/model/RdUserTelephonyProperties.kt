package com.jetbrains.codeWithMe.model

import com.jetbrains.rd.util.reactive.Property

/** A user's call state. */
class RdUserTelephonyProperties {
  val isJoinedToCall: Property<Boolean> = Property(false)
}
