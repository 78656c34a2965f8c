// Stand-in of the host's local user focus (project service): the tool window the local user is in.
package com.jetbrains.rd.platform.codeWithMe.focus

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.standin.Host
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation

/**
 * Prints a focus location, shows its tool window if found, and records its id.
 */
@Service(Service.Level.PROJECT)
class UserFocusManager(private val project: Project) {
  @Volatile var currentActiveToolWindowId: String? = null

  fun highlightFocus(location: RdToolWindowFocusLocation) {
    Host.show("focus", "tool window ${location.toolWindowId}")
    ToolWindowManager.getInstance(project).getToolWindow(location.toolWindowId)?.show()
    currentActiveToolWindowId = location.toolWindowId
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): UserFocusManager = project.getService(UserFocusManager::class.java)
  }
}
