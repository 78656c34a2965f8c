/*
 * Looks up the active change list id. For guest sessions that have none, it creates a change list
 * for the current client id when host settings allow it.
 */
package com.intellij.cwm.plugin.vcs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.getCurrentSession
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.impl.ActiveChangeListTrackerImpl
import com.intellij.util.application

class BackendActiveChangeListTracker(project: Project)  : ActiveChangeListTrackerImpl(project) {

  override fun getActiveChangeListId(): String? {
    // A non-null id from the base tracker is returned at once; the also block runs only when that
    // id is null.
    super.getActiveChangeListId()?.let {
      return it
    }.also {
      if (application.getCurrentSession().isOwner) {
        return null
      }

      if (!HostVcsAppSettings.getInstance().createChangeListsForGuestChanges) return null

      val clientId = ClientId.current
      return BackendChangeListManager.getInstance(project).createChangeListFor(clientId)?.id
    }
  }
}
