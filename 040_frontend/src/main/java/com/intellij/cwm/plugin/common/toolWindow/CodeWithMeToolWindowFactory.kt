/*
 * Creates the session's tool window on the right side and gives its component a vertical box
 * layout. Each read of toolWindowTask builds a new RegisterToolWindowTask with a new factory
 * instance, and the tool window's content cannot be closed.
 */
package com.intellij.cwm.plugin.common.toolWindow

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ToolWindowFactory
import javax.swing.BoxLayout

/** The session's tool window; its panel is filled by whoever shows the session's users in it. */
class CodeWithMeToolWindowFactory : ToolWindowFactory {
  override fun createToolWindowContent(project: Project, toolWindow: ToolWindow) {
    // Components added later are stacked top to bottom.
    toolWindow.component.layout = BoxLayout(toolWindow.component, BoxLayout.Y_AXIS)
  }

  companion object {
    const val TOOL_WINDOW_ID = "CodeWithMe"

    val toolWindowTask: RegisterToolWindowTask
      get() = RegisterToolWindowTask(
        id = TOOL_WINDOW_ID,
        anchor = ToolWindowAnchor.RIGHT,
        canCloseContent = false,
        contentFactory = CodeWithMeToolWindowFactory(),
      )
  }
}
