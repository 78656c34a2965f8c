package com.intellij.cwm.plugin.common.toolbar

import com.intellij.ui.ExperimentalUI

/** Opens the start-session popup of the toolbar. */
interface CWMPopupHandler {
  companion object {
    /**
     * The new start-session popup (action "CWMHostShowPopupAction") replaces the join-link flow in
     * the new UI when the setting codeWithMe.newStartSessionPopup is on.
     */
    val showNewStartSessionPopup: Boolean
      get() = ExperimentalUI.isNewUI() && System.getProperty("codeWithMe.newStartSessionPopup").toBoolean()
  }
}
