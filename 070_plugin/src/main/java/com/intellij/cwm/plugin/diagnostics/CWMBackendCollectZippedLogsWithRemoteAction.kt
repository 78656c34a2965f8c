/*
 * Backend action that collects zipped logs, optionally including remote client logs, and shows
 * itself only when a project is open and has at least one remote client session. Log gathering is
 * handed to collectLogsBackend.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.diagnostics.CollectZippedLogsWithRemoteActionBase
import com.jetbrains.rdserver.diagnostics.collectLogsBackend

import java.io.File

class CWMBackendCollectZippedLogsWithRemoteAction : CollectZippedLogsWithRemoteActionBase(), DumbAware {
  /**
   * Update runs on a background thread, so the session lookup stays off the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Without a project or a remote session, the action is both hidden and disabled.
    e.presentation.isEnabledAndVisible = e.project != null && canCollectRemoteLogs(e.project!!)
  }

  /**
   * A null File from the backend collector is returned unchanged.
   */
  override suspend fun collectLogs(project: Project?, collectClientLogs: Boolean): File? {
    return collectLogsBackend(project, collectClientLogs)
  }

  /**
   * With a non-null project, only that project's remote sessions count; the application-wide
   * lookup applies only when project is null.
   */
  override fun canCollectRemoteLogs(project: Project?): Boolean {
    // Fall back to application-wide sessions when there is no project or no project sessions
    val mySessions = project?.let { ClientSessionsUtil.sessions(it, ClientKind.REMOTE) } ?: ClientSessionsUtil.sessions(application, ClientKind.REMOTE)
    return !mySessions.isEmpty()
  }
}
