// Stand-in of the IDE host's tool window manager (project service). Tool windows are registered by
// id; the launcher registers those of -Dstandin.toolWindows=Project,Terminal,... when the manager
// is first asked.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.impl.ToolWindowImpl
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.PROJECT)
class ToolWindowManager(private val project: Project) {
  private val windows = ConcurrentHashMap<String, ToolWindow>()

  init {
    System.getProperty("standin.toolWindows")?.split(',')?.filter { it.isNotBlank() }?.forEach { registerToolWindow(it.trim()) }
  }

  val toolWindowIds: Array<String> get() = windows.keys.sorted().toTypedArray()

  fun getToolWindow(id: String?): ToolWindow? = id?.let { windows[it] }

  fun registerToolWindow(id: String): ToolWindow = windows.getOrPut(id) { ToolWindowImpl(project, id) }

  fun unregisterToolWindow(id: String) { windows.remove(id) }

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.getService(ToolWindowManager::class.java)
  }
}
