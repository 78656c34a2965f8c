// Stand-in of the IDE host's project service that tells which change list gets the changes made
// by the current client.
package com.intellij.openapi.vcs.impl

import com.intellij.openapi.project.Project

interface ActiveChangeListTracker {
  fun getActiveChangeListId(): String?

  companion object {
    @JvmStatic fun getInstance(project: Project): ActiveChangeListTracker = project.getService(ActiveChangeListTracker::class.java)
  }
}
