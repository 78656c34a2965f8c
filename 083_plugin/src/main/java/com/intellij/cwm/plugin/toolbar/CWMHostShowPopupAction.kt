package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.common.toolbar.CWMAction
import com.intellij.openapi.actionSystem.AnActionEvent

/**
 * Opens the host's start-session popup for the project. Registered as "CWMHostShowPopupAction",
 * the id that GetJoinLinkAction forwards to and the popup reopens itself with.
 */
class CWMHostShowPopupAction : CWMAction() {
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return
    CWMHostPopupHandlerNewUI.createPopup(project, e).show()
  }
}
