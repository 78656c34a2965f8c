/*
 * Supplies the About popup with a description from the frontend message bundle, but only while the
 * thin client mode is active.
 */
package com.intellij.cwm.frontend.about

import com.intellij.cwm.frontend.CodeWithMeFrontendBundle
import com.intellij.ide.AboutPopupDescriptionProvider
import com.jetbrains.thinclient.common.ThinClientMode

internal class CWMAboutPopupDescriptionProvider : AboutPopupDescriptionProvider {
  // Bundle key of the description shown in the About popup
  private val descriptionKey: String
    get() = ""

  override fun getDescription(): String? {
    // The mode is checked on every call, so the result follows the current mode rather than the
    // mode at creation.
    return if (ThinClientMode.Companion.isActive()) CodeWithMeFrontendBundle.message(descriptionKey) else null
  }
}
