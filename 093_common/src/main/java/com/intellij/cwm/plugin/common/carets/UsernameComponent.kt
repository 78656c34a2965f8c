/*
 * Shows a remote user's name as a centered label with that user's marker colors and font style.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.util.ui.StartupUiUtil
import java.awt.Graphics
import javax.swing.JLabel
import javax.swing.SwingConstants

private class UsernameComponent(caret: RemoteCaret) : JLabel(caret.userName, SwingConstants.CENTER) {
  init {
    // Spaces on both sides leave colored margin around the name.
    text = " ${caret.userName} "
    val style = CodeWithMeColors.getMarkerAttributes(caret.data.user)
    background = style.backgroundColor
    style.foregroundColor?.let { foreground = it }
    font = StartupUiUtil.getLabelFont().deriveFont(style.fontType)
  }

  override fun paintComponent(g: Graphics) {
    // JLabel is non-opaque by default, so fill the background before drawing the text.
    g.setColor(background)
    g.fillRect(0, 0, width, height)
    super.paintComponent(g)
  }
}
