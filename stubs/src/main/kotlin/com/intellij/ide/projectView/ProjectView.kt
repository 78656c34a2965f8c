// Stand-in of the IDE host's project view (project service): one pane ("ProjectPane") in the
// "Project" tool window, which it registers.
package com.intellij.ide.projectView

import com.intellij.ide.projectView.impl.AbstractProjectViewPane
import com.intellij.ide.projectView.impl.ProjectViewListener
import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.openapi.wm.ToolWindowManager

/**
 * Stub of the host's project view. changeViewCB ignores both ids, reports its one pane as both the
 * current and the previous pane, and returns an already-done callback.
 */
@Service(Service.Level.PROJECT)
class ProjectView(private val project: Project) {
  val currentProjectViewPane: AbstractProjectViewPane = AbstractProjectViewPane(project, "ProjectPane")

  init {
    ToolWindowManager.getInstance(project).registerToolWindow("Project")
  }

  fun changeViewCB(viewId: String, subId: String?): ActionCallback {
    project.messageBus.syncPublisher(ProjectViewListener.TOPIC).paneShown(currentProjectViewPane, currentProjectViewPane)
    return ActionCallback().setDone()
  }

  companion object {
    @JvmStatic fun getInstance(project: Project): ProjectView = project.getService(ProjectView::class.java)
  }
}
