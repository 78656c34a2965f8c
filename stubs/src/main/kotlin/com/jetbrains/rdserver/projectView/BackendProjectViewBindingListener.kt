// Stand-in of the host's notice that a client's user selected a node in its project view (application topic).
package com.jetbrains.rdserver.projectView

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.util.messages.Topic

interface BackendProjectViewBindingListener {
  fun onModelSelectionChanged(binding: BackendProjectViewPaneBinding, node: AbstractTreeNode<*>)

  companion object {
    @JvmField val TOPIC: Topic<BackendProjectViewBindingListener> = Topic(BackendProjectViewBindingListener::class.java)
  }
}
