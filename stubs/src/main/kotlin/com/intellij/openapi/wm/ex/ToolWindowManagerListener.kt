// Stand-in of the IDE host's tool window listener (project topic).
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.util.messages.Topic

interface ToolWindowManagerListener {
  fun toolWindowShown(toolWindow: ToolWindow) {}
  fun toolWindowsRegistered(ids: List<String>) {}

  companion object {
    @JvmField val TOPIC: Topic<ToolWindowManagerListener> = Topic(ToolWindowManagerListener::class.java, Topic.BroadcastDirection.TO_PARENT)
  }
}
