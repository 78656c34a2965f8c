/*
 * Backend variant of the zipped-log action. collectLogs delegates to collectLogsBackend, and the
 * action is shown and enabled only when a project exists and at least one remote client session is
 * found. canCollectRemoteLogs checks the project's remote sessions, and it looks at
 * application-wide ones only when no project is given.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import com.jetbrains.rd.platform.codeWithMe.diagnostics.CollectZippedLogsWithRemoteActionBase
import com.jetbrains.rdserver.diagnostics.collectLogsBackend
import java.io.File

internal class CWMBackendCollectZippedLogsWithRemoteAction : CollectZippedLogsWithRemoteActionBase(), DumbAware {

  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    val project = e.project
    val enabled = project != null && canCollectRemoteLogs(project)
    e.presentation.setEnabledAndVisible(enabled)
  }

  override fun getProductName(project: Project?): String = PlatformSplitBundle.getMessage("product.name")

  override suspend fun collectLogs(project: Project?, collectClientLogs: Boolean): File? {
    return collectLogsBackend(project, collectClientLogs)
  }

  override fun canCollectRemoteLogs(project: Project?): Boolean {
    // Check if client logs can be collected
    val projectSessions: List<ClientSession>? = project?.let { project -> ClientSessionsUtil.sessions(project, ClientKind.REMOTE) }
    // A non-null project with an empty session list does not fall back to application sessions;
    // only a null project does, and it then yields false if no remote session exists anywhere.
    val foundProjectSession = projectSessions ?: ClientSessionsUtil.sessions(application, ClientKind.REMOTE)
    return foundProjectSession.isNotEmpty()
  }
}
