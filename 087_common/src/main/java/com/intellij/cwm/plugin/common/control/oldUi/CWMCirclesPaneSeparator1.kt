/*
 * Narrow vertical separator panel whose background color is looked up from UIManager on every
 * paint.
 */
package com.intellij.cwm.plugin.common.control.oldUi

import com.intellij.util.ui.JBDimension

import java.awt.Graphics

import javax.swing.JPanel
import javax.swing.UIManager

internal class CWMCirclesPaneSeparator1 : JPanel() {
  init {
    // JBDimension scales the 1x10 size, and setting the minimum too stops layouts from shrinking
    // it below that.
    preferredSize = JBDimension(1, 10)
    minimumSize = JBDimension(1, 10)
  }

  override fun paint(g: Graphics) {
    // Reading the color here rather than once in init lets a theme change take effect on the next
    // repaint.
    background = UIManager.getColor(backgroundKey)
    super.paint(g)
  }

  companion object {
    private const val backgroundKey = ""
  }
}
