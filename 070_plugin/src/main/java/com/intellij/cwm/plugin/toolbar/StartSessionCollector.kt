/*
 * Collects Boolean values and passes each one to updateButton on the event thread, unless
 * lobbyConfigurations() returns non-null or the button's text no longer equals the start-session
 * text.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.openapi.application.EDT
import javax.swing.JButton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.withContext

private class StartSessionCollector(
  private val startSessionText: String,
  private val button: JButton,
) : FlowCollector<Boolean> {

  override suspend fun emit(value: Boolean) {
    val buttonText = button.text
    // Only update the button while it still shows the start-session text
    if (CWMHostPopupHandlerNewUI.lobbyConfigurations() != null || startSessionText != buttonText) return
    // Swing components should be touched only on the event dispatch thread, and emit may run on
    // another dispatcher.
    withContext(Dispatchers.EDT) {
      updateButton(button, value)
    }
  }
}
