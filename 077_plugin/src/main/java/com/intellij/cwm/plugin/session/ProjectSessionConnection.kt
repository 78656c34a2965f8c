/*
 * Gives the superclass a connection manager taken from the project connection service of the
 * session's own project.
 */
package com.intellij.cwm.plugin.session

import com.intellij.cwm.plugin.backend.connection.ProjectConnectionService
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rdserver.x.c
import com.jetbrains.rdserver.x.m

class ProjectSessionConnection(private val projectSession: ClientProjectSession) : m(projectSession) {
  override fun getConnectionManager(): c {
    // The service lookup runs on every call, so no manager is cached here.
    return ProjectConnectionService.getInstance(projectSession.project).connectionManager()
  }
}
