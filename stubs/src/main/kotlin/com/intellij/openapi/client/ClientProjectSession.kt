// Stand-in of the IDE host's project-level client session.
package com.intellij.openapi.client

import com.intellij.openapi.project.Project

interface ClientProjectSession : ClientSession {
  val project: Project
  val appSession: ClientAppSession
}
