/*
 * Sets a label's font to JBUI's small font; CreateButtonRow applies it to its label.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.util.ui.JBUI
import javax.swing.JLabel

internal object CreateButtonSmallFont : (JLabel) -> Unit {
  override fun invoke(it: JLabel) {
    it.font = JBUI.Fonts.smallFont()
  }
}
