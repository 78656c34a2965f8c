package com.intellij.cwm.plugin.following

import com.intellij.openapi.rd.util.lifetime

/**
 * Initializes the host user of a [FollowMeManagerService].
 */
internal class HostUserInitializer(private val service: FollowMeManagerService) {
  /**
   * Initializes the host user for the lifetime of the service's project.
   */
  fun start() {
    service.initializeHostUser(service.project.lifetime)
  }
}
