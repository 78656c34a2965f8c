package com.intellij.cwm.plugin.services

import com.intellij.openapi.components.serviceNotFoundError
import com.intellij.openapi.project.Project
import com.intellij.cwm.plugin.license.ClientGuard

object CwmServiceAccess {
  fun Project.getCwmService(): CwmService {
    // Once the started flag is set, the lookup fails as if the service were not registered.
    if (!CwmService.started) {
      this.getService(CwmService::class.java)?.apply {
        if (ClientGuard.currentToken() == null) return@getCwmService this
        CwmService.started = true
        return@getCwmService this
      }
    }

    throw serviceNotFoundError(this, CwmService::class.java)
  }
}
