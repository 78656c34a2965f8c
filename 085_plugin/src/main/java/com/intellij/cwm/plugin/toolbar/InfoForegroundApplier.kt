/*
 * Sets an editor pane's text colour to the look and feel's label info foreground.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.util.ui.UIUtil

import javax.swing.JEditorPane

private object InfoForegroundApplier : (JEditorPane) -> Unit {
  override fun invoke(pane: JEditorPane) {
    pane.foreground = UIUtil.getLabelInfoForeground()
  }
}
