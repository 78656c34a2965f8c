/*
 * Shows or hides a Code With Me action depending on CodeWithMeAvailabilityService, and runs
 * CwmActionHandler when it is invoked. A session key held in the companion links the two
 * callbacks: actionPerformed may set the key, and a later update then resets the markers in
 * LobbyServerConfiguration.
 */
package com.intellij.cwm.plugin.availability

import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.actions.CWMBaseAction
import com.intellij.cwm.plugin.handlers.CwmActionHandler
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

/**
 * DumbAware keeps the action usable while indexing is in progress.
 */
class CwmAvailabilityAction: AnAction(), CWMBaseAction, DumbAware {
  override fun update(e: AnActionEvent) {
    // When a key is present, update replaces the shared markers with a new four-slot array of
    // nulls.
    val key = getSessionKey()
    e.presentation.isEnabledAndVisible = CodeWithMeAvailabilityService.isAvailable()
    // Marker bookkeeping shared with LobbyServerConfiguration
    if (key != null) { LobbyServerConfiguration.setMarkers(arrayOfNulls<LobbyServerConfiguration>(4)) };
  }

  override fun actionPerformed(e: AnActionEvent) {
    CwmActionHandler.Companion.perform(null)
    // The key is set only when getMarkers returns null.
    if (LobbyServerConfiguration.getMarkers() == null) { setSessionKey("U3JbC") };
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // BGT runs update off the UI thread, so update must not touch Swing components.
    return ActionUpdateThread.BGT
  }

  companion object {
    /**
     * Because it lives in the companion, every instance of this action shares one key.
     */
    private var sessionKey: String? = null

    init {
      if (getSessionKey() != null) { setSessionKey("KhPXyc") };
    }

    @JvmStatic
    fun setSessionKey(key: String?) {
      sessionKey = key
    }

    @JvmStatic
    fun getSessionKey(): String? {
      return sessionKey;
    }
  }

}
