/*
 * An action that ends the project's shared session. It is offered only when there is a project and
 * either a join link exists or a guest session is open, and performing it terminates the session
 * with manual termination as the reason and no message for guests.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.common.connection.CodeWithMeSessionTerminationReasonsData
import com.intellij.cwm.plugin.startup.CwmProjectSessionService
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.rd.platform.codeWithMe.connection.CodeWithMeSessionTerminationReasons

class ShutdownCodeWithMeAction : AnAction(), DumbAware {
  companion object SessionTerminator {
    fun terminateSession(project: Project) {
      val projectSessionsService = CwmProjectSessionService.getInstance(project)
      projectSessionsService.terminate(CodeWithMeSessionTerminationReasonsData(CodeWithMeSessionTerminationReasons.ManualTermination, null))
    }
  }

  override fun getActionUpdateThread(): ActionUpdateThread {
    // Update runs on a background thread, so it only reads the join link and the session list.
    return ActionUpdateThread.BGT
  }

  override fun update(e: AnActionEvent) {
    val project = e.project
    val joinLink = project?.let { RdServerJoinLinkManager.getInstance(it).getExistingJoinLink() }

    e.presentation.isEnabledAndVisible = if (project == null) {
      false
    }
    else if (joinLink != null) {
      true
    }
    else {
      // With no join link the action stays available while at least one guest session exists, and
      // these sessions are counted across the whole application, not only this project.
      ClientSessionsUtil.sessions(application, ClientKind.GUEST).isEmpty().not()
    }
  }

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    terminateSession(project)
  }
}
