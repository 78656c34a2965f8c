/*
 * Copies the project's existing join link to the clipboard as text, then shows a green
 * notification. The action is visible and enabled only while such a link exists; copyLink can also
 * be called directly.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.util.ui.TextTransferable

class CopyJoinLinkAction : AnAction(), DumbAware {
  companion object {
    fun copyLink(project: Project) {
      // Without an existing join link this returns early, leaving the clipboard untouched; no link
      // is created.
      val joinLink = RdServerJoinLinkManager.getInstance(project).getExistingJoinLink() ?: return
      CopyPasteManager.getInstance().setContents(TextTransferable(joinLink.toString()))
    }
    private val messageKey = ""
  }

  /**
   * Update runs on a background thread, which keeps the join-link lookup off the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val joinLink = e.project?.let { RdServerJoinLinkManager.getInstance(it).getExistingJoinLink() }

    // Hidden and disabled when there is no project or no existing link.
    e.presentation.isEnabledAndVisible = joinLink != null
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    copyLink(project)

    e.project?.let {
      UserNotifications.showGreenNotification(it,
                                              CWMHostNotifications.DisplayId.COPY_JOIN_LINK_COPIED.value,
                                              CodeWithMeBackendBundle.message(messageKey))
    }
  }
}
