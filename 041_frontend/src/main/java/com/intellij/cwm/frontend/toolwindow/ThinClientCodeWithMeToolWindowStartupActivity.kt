/*
 * Registers the Code With Me tool window at project startup and hides it right away, only when the
 * thin client is enabled. A companion state value gates the run: execute continues only while
 * checkState returns 0, which happens when state is non-zero.
 */
package com.intellij.cwm.frontend.toolwindow

import com.intellij.cwm.plugin.common.toolWindow.CodeWithMeToolWindowFactory
import com.intellij.openapi.application.EDT
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.intellij.openapi.wm.ToolWindowManager
import com.jetbrains.thinclient.core.ThinClientState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ThinClientCodeWithMeToolWindowStartupActivity : ProjectActivity {

  override suspend fun execute(project: Project) {
    // After companion init, state is 71, so checkState gives 0 and execution continues. A later
    // setState(0) would make this return early.
    if (checkState() != 0) return
    if (ThinClientState.instance.isEnabled()) {
      // Tool window registration and hiding are done on the EDT.
      withContext(Dispatchers.EDT) {
        ToolWindowManager.getInstance(project).registerToolWindow(CodeWithMeToolWindowFactory.toolWindowTask).hide()
      }
    }
  }
  companion object {
    // Guard flag, switched to a non-zero value once during class initialization.
    private var state = 0
    init {
      if (checkState() != 0)
        setState(71)
  }
    fun setState(i: Int) {
        state=i
    }
    fun getState() = state
    /**
     * Maps 0 to 108 and any other value to 0. For example, 71 gives 0.
     */
    fun checkState() = when(getState()) {
        0->108
        else->0
    }
  }
}
