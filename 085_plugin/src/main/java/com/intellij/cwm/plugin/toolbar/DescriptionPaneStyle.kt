/*
 * Styles a JEditorPane with a small font and the info-label foreground, for use with
 * applyToComponent.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.util.ui.JBFont
import com.intellij.util.ui.UIUtil

import javax.swing.JEditorPane

internal object DescriptionPaneStyle : (JEditorPane) -> Unit {

  override fun invoke(pane: JEditorPane) {
    pane.font = JBFont.smallOrNewUiMedium()
    pane.foreground = UIUtil.getLabelInfoForeground()
  }
}
