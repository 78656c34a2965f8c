/*
 * Resolves the guest's message keys to localized text through DynamicBundle, filling in the given
 * parameters.
 */
package com.intellij.cwm.frontend

import com.intellij.DynamicBundle

private const val BUNDLE = "messages.CodeWithMeFrontendBundle"

/** The guest side's messages (plugin/src/main/resources/messages/CodeWithMeFrontendBundle.properties). */
object CodeWithMeFrontendBundle : DynamicBundle(CodeWithMeFrontendBundle::class.java, BUNDLE) {
  @JvmStatic
  fun message(key: String, vararg params: Any): String = getMessage(key, *params)
}
