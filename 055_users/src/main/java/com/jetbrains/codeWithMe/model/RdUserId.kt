package com.jetbrains.codeWithMe.model

/** The id of a session user: the value of the user's client id. */
data class RdUserId(val clientIdValue: String) {
  override fun toString() = clientIdValue
}
