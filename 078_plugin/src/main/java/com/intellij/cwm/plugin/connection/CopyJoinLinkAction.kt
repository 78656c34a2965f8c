package com.intellij.cwm.plugin.connection

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class CopyJoinLinkAction : AnAction(), DumbAware {
  companion object {
    val terminator = LobbyTerminator()
    private val messageKey = ""
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val hostSessionModel = e.project?.let { HostSessionService.getInstance(it).currentSession() }

    e.presentation.isEnabledAndVisible = hostSessionModel != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    terminator.copyJoinLink(project)

    e.project?.let {
      UserNotifications.showGreenNotification(it,
                                              CWMHostNotifications.DisplayId.COPY_JOIN_LINK_COPIED.value,
                                              CodeWithMeBackendBundle.message(messageKey))
    }
  }
}
