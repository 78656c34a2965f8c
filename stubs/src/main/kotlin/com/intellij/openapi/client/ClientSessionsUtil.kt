// Stand-in of the IDE host's client session helpers (and the `Project.session` shortcut).
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.application.Application
import com.intellij.openapi.project.Project

object ClientSessionsUtil {
  @JvmStatic fun getCurrentSession(project: Project): ClientProjectSession = session(project, ClientId.current)
  @JvmStatic fun getCurrentSession(application: Application): ClientAppSession =
    ClientSessionsManager.getAppSession(ClientId.current) ?: error("No application session for ${ClientId.current}")
  @JvmStatic fun session(project: Project, clientId: ClientId): ClientProjectSession =
    ClientSessionsManager.getProjectSession(project, clientId) ?: error("No session for $clientId in $project")
  @JvmStatic fun sessions(project: Project, kind: ClientKind): List<ClientSession> = ClientSessionsManager.getProjectSessions(project, kind)
  @JvmStatic fun sessions(application: Application, kind: ClientKind): List<ClientSession> = ClientSessionsManager.getAppSessions(kind)
  @JvmStatic fun forEachSession(application: Application, kind: ClientKind, action: (ClientAppSession) -> Unit) =
    ClientSessionsManager.getAppSessions(kind).forEach(action)
}

fun Project.session(clientId: ClientId = ClientId.current): ClientProjectSession = ClientSessionsUtil.session(this, clientId)

/** The session of the client the current code runs for. */
fun Application.getCurrentSession(): ClientAppSession = ClientSessionsUtil.getCurrentSession(this)
