/*
 * Shows a remote caret's user name as a centered label, colored from that user's marker
 * attributes, and fills the whole label with the background color before drawing the text.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.util.ui.StartupUiUtil
import java.awt.Graphics
import javax.swing.JLabel
import javax.swing.SwingConstants

private class UsernameComponent(caret: RemoteCaret) : JLabel(caret.userName, SwingConstants.CENTER) {
  init {
    // Spaces on each side widen the label so the filled background reaches past the name.
    text = " ${caret.userName} "

    with(CodeWithMeColors.getMarkerAttributes(caret.data.user)) {
      background = backgroundColor
      // With no foreground color, the label keeps its default text color.
      if(foregroundColor != null) {
        foreground = foregroundColor
      }
      font = StartupUiUtil.getLabelFont().deriveFont(fontType)
    }
  }

  override fun paintComponent(g: Graphics) {
    // A JLabel is not opaque by default, so the background is filled here by hand.
    g.color = background
    g.fillRect(0, 0, width, height)

    super.paintComponent(g)
  }
}
