// Stand-in of the host's user model: a user's id (here in stubs/ because the guest's host hands out the user model).
package com.jetbrains.codeWithMe.model

/** The id of a session user: the value of the user's client id. */
data class RdUserId(val clientIdValue: String) {
  override fun toString() = clientIdValue
}
