/*
 * Resolves the host side's message keys to localized text and substitutes the given parameters
 * into the pattern.
 */
package com.intellij.cwm.plugin

import com.intellij.DynamicBundle

/** The host side's messages (messages/CodeWithMeBackendBundle.properties). */
object CodeWithMeBackendBundle : DynamicBundle("messages.CodeWithMeBackendBundle") {
  fun message(key: String, vararg params: Any?): String = getMessage(key, *params)
}
