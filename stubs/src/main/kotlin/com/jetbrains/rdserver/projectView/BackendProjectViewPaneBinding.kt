// Stand-in of the host's binding of a client's project view pane: the client's selection (what the
// client shows) and the backend pane behind it (the project's). When the client's user selects a
// node, BackendProjectViewBindingListener is told.
package com.jetbrains.rdserver.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.standin.Host
import com.intellij.ui.tree.TreeVisitor
import com.intellij.util.ui.tree.TreeUtil
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

class BackendProjectViewPaneBinding(val session: ClientProjectSession, val provider: BackendProjectViewPaneProvider) {
  /** The node selected in the client's pane. */
  @Volatile var clientSelection: AbstractTreeNode<*>? = null
    private set

  /** Selects in the client's pane the node [visitor] looks for. */
  fun select(visitor: TreeVisitor, requestFocus: Boolean) {
    val root = provider.projectViewPane.tree?.model?.root as? DefaultMutableTreeNode ?: return
    val path = root.depthFirstEnumeration().asSequence().map { TreePath((it as DefaultMutableTreeNode).path) }.firstOrNull { visitor.matches(it) } ?: return
    clientSelection = TreeUtil.getAbstractTreeNode(path.lastPathComponent)
    Host.show("project view", "${session.name} selects ${clientSelection?.value}")
  }

  /** The client's user selects the node with this path relative to the project. */
  fun userSelects(relativePath: String) {
    val root = provider.projectViewPane.tree?.model?.root as? DefaultMutableTreeNode ?: return
    val node = root.depthFirstEnumeration().asSequence().map { TreeUtil.getAbstractTreeNode(it)!! }.firstOrNull { it.value == relativePath } ?: return
    clientSelection = node
    Host.application.messageBus.syncPublisher(BackendProjectViewBindingListener.TOPIC).onModelSelectionChanged(this, node)
  }
}
