package com.intellij.cwm.plugin.vcs

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

/**
 * The host's VCS settings for shared sessions. A guest's changes go to a change list of its own
 * unless `-Dcwm.vcs.createChangeListsForGuestChanges=false`.
 */
@Service(Service.Level.APP)
class HostVcsAppSettings {
  var createChangeListsForGuestChanges: Boolean =
    System.getProperty("cwm.vcs.createChangeListsForGuestChanges", "true").toBoolean()

  companion object {
    @JvmStatic
    fun getInstance(): HostVcsAppSettings = service<HostVcsAppSettings>()
  }
}
