// Stand-in of the IDE host's tool window manager (one a project): registers tool windows and
// prints what happens to them. The tool windows of -Dstandin.toolWindows=Project,Terminal,... are
// registered when the manager is first asked.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.impl.ToolWindowImpl
import com.intellij.standin.Host
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
open class ToolWindowManager(val project: Project) {
  private val windows = ConcurrentHashMap<String, ToolWindow>()

  init {
    System.getProperty("standin.toolWindows")?.split(',')?.filter { it.isNotBlank() }?.forEach { registerToolWindow(it.trim()) }
  }

  val toolWindowIds: Array<String> get() = windows.keys.sorted().toTypedArray()

  open fun getToolWindow(id: String?): ToolWindow? = id?.let { windows[it] }

  open fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow {
    require(!windows.containsKey(task.id)) { "Tool window ${task.id} is already registered" }
    Host.show("tool window", "registered ${task.id} (${task.anchor})")
    return ToolWindowImpl(task, project).also { windows[task.id] = it }
  }

  /** Registers a plain tool window (stand-in shortcut). */
  fun registerToolWindow(id: String): ToolWindow = windows[id] ?: registerToolWindow(RegisterToolWindowTask(id))

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}
