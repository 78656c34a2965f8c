package com.jetbrains.codeWithMe.model

/** A user of the session: id, shown name and colour bucket. */
data class RdUserModel(val userId: RdUserId, val name: String, val colorBucket: Int) {
  override fun toString() = "$name($userId)"
}
