// Stand-in of the IDE host's own active change-list tracker: the list a client chose as active
// (null when it chose none; the host then uses its default list).
package com.intellij.openapi.vcs.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.project.Project
import java.util.concurrent.ConcurrentHashMap

open class ActiveChangeListTrackerImpl(val project: Project) : ActiveChangeListTracker {
  private val chosen = ConcurrentHashMap<ClientId, String>()

  override fun getActiveChangeListId(): String? = chosen[ClientId.current]

  fun setActiveChangeListId(id: String?) {
    if (id == null) chosen.remove(ClientId.current) else chosen[ClientId.current] = id
  }
}
