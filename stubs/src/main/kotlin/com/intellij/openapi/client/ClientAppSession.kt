// Stand-in of the IDE host's application-level client session.
package com.intellij.openapi.client

import com.intellij.openapi.project.Project

interface ClientAppSession : ClientSession {
  val projectSessions: List<ClientProjectSession>
  fun getProjectSession(project: Project): ClientProjectSession?
}
