// Stand-in of the host's user model: a user (here in stubs/ because the guest's host hands out the user model).
package com.jetbrains.codeWithMe.model

/** A user of the session: id, shown name and colour bucket. */
data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int) {
  override fun toString() = "$name($userId)"
}
