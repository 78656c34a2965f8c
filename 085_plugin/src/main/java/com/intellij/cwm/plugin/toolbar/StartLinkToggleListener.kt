/*
 * A toggle callback that asks the popup handler to start a session from the button when the toggle
 * is deselected.
 */
package com.intellij.cwm.plugin.toolbar

import javax.swing.JButton

internal class StartLinkToggleListener(
  private val popup: CreatePopupHandler,
  private val button: JButton
) : (Boolean) -> Unit {

  override fun invoke(selected: Boolean) {
    if (!selected) {
      this.popup.setStartSession(button)
    }
  }
}
