/*
 * Offers an action that stops the project's hosted session. update enables it only for a project
 * with a client session or while the application has guest sessions; actionPerformed hands off to
 * the companion's terminate, which stops the session through ProjectSessionsHost with a
 * manual-termination reason.
 */
package com.intellij.cwm.plugin.licensing

import com.intellij.cwm.plugin.common.connection.CodeWithMeSessionTerminationReasonsData
import com.intellij.cwm.plugin.session.host.ProjectSessionsHost
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.connection.CodeWithMeSessionTerminationReasons

internal class TerminateSessionAction : AnAction(), DumbAware {

  override fun getActionUpdateThread(): ActionUpdateThread {
    // BGT lets update query session state off the UI thread.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    e.presentation.isEnabledAndVisible = when {
      project == null -> false
      // A client session on the project is checked before the application-wide guest check.
      ProjectSessionUtil.getInstance(project).getClientSession() != null -> true
      else ->
        !ClientSessionsUtil.sessions(
          application,
          ClientKind.GUEST
        ).isEmpty()
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    // Without a project there is no sessions host to stop.
    val project = e.project ?: return
    SessionTerminator.terminate(project)
  }

  companion object SessionTerminator {
    fun terminate(project: Project) {
      ProjectSessionsHost.getInstance(project).stopSession(
        CodeWithMeSessionTerminationReasonsData(
          CodeWithMeSessionTerminationReasons.ManualTermination,
          null
        )
      )
    }
  }

}
