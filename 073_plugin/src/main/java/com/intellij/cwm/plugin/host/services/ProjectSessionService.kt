/*
 * A project-level service that hands out the project's connection manager by looking it up through
 * the project's session service on every call rather than keeping it.
 */
package com.intellij.cwm.plugin.host.services

import com.intellij.cwm.plugin.startup.CwmProjectSessionService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.startup.RdServerConnectionManager

/** The project's shared-session services under the name the guest statistics use. */
@Service(Service.Level.PROJECT)
class ProjectSessionService(private val project: Project) {
  fun getCwmConnectionManager(): RdServerConnectionManager = CwmProjectSessionService.getInstance(project).connectionManager

  companion object {
    /**
     * One instance per project, created by the platform's service container on first request.
     */
    fun getInstance(project: Project): ProjectSessionService = project.service()
  }
}
