/*
 * Sets a JEditorPane's text colour to the platform's label info foreground, usable as a function
 * value.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.util.ui.UIUtil

import javax.swing.JEditorPane

private object InfoForegroundConfigurer : (JEditorPane) -> Unit {
  override operator fun invoke(applyToComponent: JEditorPane) {
    applyToComponent.foreground = UIUtil.getLabelInfoForeground()
  }
}
