package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

/**
 * A secret (token, user name, password) that travels as a plain JSON string but is hidden when
 * the object holding it is logged.
 */
@Serializable
@JvmInline
value class HideableString(val value: String) {
  override fun toString(): String = "<hidden>"
}
