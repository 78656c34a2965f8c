// Stand-in of the IDE host's tool window factory: fills a tool window when it is first shown.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project

interface ToolWindowFactory {
  fun createToolWindowContent(project: Project, toolWindow: ToolWindow)
  fun shouldBeAvailable(project: Project): Boolean = true
}
