/*
 * Swing label that shows a remote caret's user name in that user's marker colors and font style.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.util.ui.StartupUiUtil
import java.awt.Graphics
import javax.swing.JLabel

internal class UsernameComponent(caret: RemoteCaret) : JLabel(caret.userName, CENTER) {

  init {
    // The spaces pad the name so the filled background reaches a little past the text on each
    // side.
    text = " " + caret.userName + " "
    val markerAttributes = CodeWithMeColors.getMarkerAttributes(caret.data.user)
    background = markerAttributes.backgroundColor
    // When the marker gives no foreground color, the label keeps its default one.
    markerAttributes.foregroundColor?.let { foreground = it }
    font = StartupUiUtil.getLabelFont().deriveFont(markerAttributes.fontType)
  }

  override fun paintComponent(g: Graphics) {
    // Nothing here makes the label opaque, so the background is filled by hand before the
    // superclass draws the text.
    g.color = background
    g.fillRect(0, 0, width, height)
    super.paintComponent(g)
  }
}
