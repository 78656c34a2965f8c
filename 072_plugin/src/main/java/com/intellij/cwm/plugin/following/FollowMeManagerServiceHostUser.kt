/*
 * Runs initializeHostUser, using the project's lifetime as its scope.
 */
package com.intellij.cwm.plugin.following

import com.intellij.openapi.rd.util.lifetime

internal fun FollowMeManagerService.initializeHostUserLifetime() {
  initializeHostUser(project.lifetime)
}
