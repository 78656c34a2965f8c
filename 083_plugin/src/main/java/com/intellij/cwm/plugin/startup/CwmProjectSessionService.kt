package com.intellij.cwm.plugin.startup

import com.intellij.cwm.plugin.common.connection.CodeWithMeSessionTerminationReasonsData
import com.intellij.cwm.plugin.connection.CwmConnectionManagerImpl
import com.intellij.cwm.plugin.join.RdServerJoinLinkManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.lifetime

/**
 * The host side of the project's sessions: the connection manager that admits guests, and the end
 * of a session.
 */
@Service(Service.Level.PROJECT)
class CwmProjectSessionService(private val project: Project) {

  val connectionManager: CwmConnectionManagerImpl by lazy { CwmConnectionManagerImpl(project, project.lifetime.createNested()) }

  /** Ends the session: its lobby session is removed and its guests are disconnected. */
  fun terminate(reason: CodeWithMeSessionTerminationReasonsData) {
    logger<CwmProjectSessionService>().info("Terminating session of ${project.name}: $reason")
    RdServerJoinLinkManager.getInstance(project).joinLinkData?.lifetimeDefinition?.terminate()
    connectionManager.disconnectAll(reason.reason.name)
  }

  companion object {
    fun getInstance(project: Project): CwmProjectSessionService = project.service()
  }
}
