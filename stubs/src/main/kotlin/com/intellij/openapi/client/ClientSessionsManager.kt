// Stand-in of the IDE host's client sessions manager (an application and a project service): the
// host's local session and the sessions of the guests that the stand-in host connected.
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.ComponentManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.standin.ClientSessions

@Service(Service.Level.APP, Service.Level.PROJECT)
class ClientSessionsManager(private val container: ComponentManager) {
  fun getSessions(kind: ClientKind): List<ClientSession> =
    (if (container is Project) ClientSessions.projectSessions(container) else ClientSessions.appSessions()).filter { kind.matches(it) }

  fun getSession(clientId: ClientId): ClientSession? = getSessions(ClientKind.ALL).firstOrNull { it.clientId == clientId }

  companion object {
    @JvmStatic fun getAppSession(clientId: ClientId = ClientId.current): ClientAppSession? =
      ClientSessions.appSessions().firstOrNull { it.clientId == clientId }

    @JvmStatic fun getAppSessions(kind: ClientKind): List<ClientAppSession> = ClientSessions.appSessions().filter { kind.matches(it) }

    @JvmStatic fun getProjectSession(project: Project, clientId: ClientId = ClientId.current): ClientProjectSession? =
      ClientSessions.projectSessions(project).firstOrNull { it.clientId == clientId }

    @JvmStatic fun getProjectSessions(project: Project, kind: ClientKind): List<ClientProjectSession> =
      ClientSessions.projectSessions(project).filter { kind.matches(it) }
  }
}
