/*
 * Adapts the shared log-collection action so that it only appears when remote client sessions
 * exist, and hands the collection itself to collectLogsBackend. The update method queries those
 * sessions through canCollectRemoteLogs. collectLogs is overridden to pass its arguments straight
 * through.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.sessions
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.util.getApplication
import com.jetbrains.rd.platform.codeWithMe.diagnostics.CollectZippedLogsWithRemoteActionBase
import com.jetbrains.rdserver.diagnostics.collectLogsBackend
import java.io.File

/**
 * This is a [CollectZippedLogsWithRemoteActionBase] inherited specifically for CodeWithMe.
 */
class CWMBackendCollectZippedLogsWithRemoteAction : CollectZippedLogsWithRemoteActionBase(), DumbAware {

  /**
   * BGT means update is called on a background thread rather than the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread {
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    // A null project hides the action even if the application has remote sessions, because the
    // null check short-circuits before canCollectRemoteLogs.
    e.presentation.isEnabledAndVisible = project != null && canCollectRemoteLogs(project)
  }

  override suspend fun collectLogs(project: Project?, collectClientLogs: Boolean): File? = collectLogsBackend(project, collectClientLogs)

  // Remote sessions of the project, or of the whole application when there is no project
  fun canCollectRemoteLogs(project: Project?): Boolean {
    val sessions = project?.sessions(ClientKind.REMOTE) ?: getApplication().sessions(ClientKind.REMOTE)
    // An empty session list gives false, which hides and disables the action.
    return sessions.isNotEmpty()
  }

}
