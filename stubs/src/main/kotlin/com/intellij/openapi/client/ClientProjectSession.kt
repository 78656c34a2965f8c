// Stand-in of the IDE host's per-project session of a client (the host's own or a guest's).
package com.intellij.openapi.client

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project

interface ClientProjectSession {
  val clientId: ClientId
  val project: Project
}
