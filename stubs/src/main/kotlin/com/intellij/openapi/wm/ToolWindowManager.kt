// Stand-in of the IDE host's tool window manager (one a project): registers tool windows and
// prints what happens to them.
package com.intellij.openapi.wm

import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import java.util.concurrent.ConcurrentHashMap
import javax.swing.JComponent
import javax.swing.JPanel

@Service(Service.Level.PROJECT)
open class ToolWindowManager(val project: Project) {
  private val windows = ConcurrentHashMap<String, ToolWindow>()

  val toolWindowIds: Array<String> get() = windows.keys.toTypedArray()

  open fun getToolWindow(id: String?): ToolWindow? = id?.let { windows[it] }

  open fun registerToolWindow(task: RegisterToolWindowTask): ToolWindow {
    require(!windows.containsKey(task.id)) { "Tool window ${task.id} is already registered" }
    Host.show("tool window", "registered ${task.id} (${task.anchor})")
    return StandInToolWindow(task, project).also { windows[task.id] = it }
  }

  private class StandInToolWindow(private val task: RegisterToolWindowTask, override val project: Project) : ToolWindow {
    override val id: String get() = task.id
    override val anchor: ToolWindowAnchor get() = task.anchor
    override val component: JComponent = task.component ?: JPanel()
    override var isAvailable: Boolean = task.shouldBeAvailable
    override var isVisible: Boolean = true
      private set
    private var contentCreated = false

    override fun show(runnable: Runnable?) {
      if (!contentCreated) {
        contentCreated = true
        task.contentFactory?.createToolWindowContent(project, this)
      }
      isVisible = true
      Host.show("tool window", "$id shown")
      runnable?.run()
    }

    override fun hide(runnable: Runnable?) {
      isVisible = false
      Host.show("tool window", "$id hidden")
      runnable?.run()
    }
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ToolWindowManager = project.service()
  }
}
