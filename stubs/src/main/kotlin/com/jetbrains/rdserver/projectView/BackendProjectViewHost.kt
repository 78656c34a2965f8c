// Stand-in of the host's project views of a client (a service of each client project session): one
// pane binding over the project's project view pane.
package com.jetbrains.rdserver.projectView

import com.intellij.ide.projectView.ProjectView
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.ui.tree.TreeVisitor

@Service(Service.Level.PROJECT)
class BackendProjectViewHost(private val session: ClientProjectSession) {
  val paneBindings: List<BackendProjectViewPaneBinding> =
    listOf(BackendProjectViewPaneBinding(session, BackendProjectViewPaneProvider(ProjectView.getInstance(session.project).currentProjectViewPane)))

  fun selectNode(paneId: String, visitor: TreeVisitor, requestFocus: Boolean) {
    paneBindings.filter { it.provider.projectViewPane.id == paneId }.forEach { it.select(visitor, requestFocus) }
  }

  companion object {
    @JvmStatic fun getInstance(session: ClientProjectSession): BackendProjectViewHost = session.getService(BackendProjectViewHost::class.java)
  }
}
