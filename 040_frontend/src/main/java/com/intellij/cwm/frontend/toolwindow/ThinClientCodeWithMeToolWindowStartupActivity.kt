/*
 * Runs as a project startup activity and, only when the thin-client tool window condition is
 * enabled, registers the Code With Me tool window and hides it.
 */
package com.intellij.cwm.frontend.toolwindow

import com.intellij.cwm.plugin.common.toolWindow.CodeWithMeToolWindowFactory
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.thinclient.common.ThinClientToolWindowCondition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ThinClientCodeWithMeToolWindowStartupActivity : ProjectActivity {
  override suspend fun execute(project: Project) {
    // Registers the Code With Me tool window in a hidden state when the thin client allows it
    if (ThinClientToolWindowCondition.instance.isEnabled()) {
      // Tool window registration is UI work, so it is switched onto the EDT because the suspending
      // activity itself does not run there.
      withContext(Dispatchers.EDT) {
        val toolWindow = ToolWindowManager.getInstance(project).registerToolWindow(CodeWithMeToolWindowFactory.toolWindowTask)
        toolWindow.hide()
      }
    }
  }
}
