// Stand-in of the IDE host's tree helpers: the project view node of a tree node, and selecting the
// path a visitor looks for.
package com.intellij.util.ui.tree

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.ui.tree.TreeVisitor
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.TreePath

object TreeUtil {
  @JvmStatic fun getAbstractTreeNode(node: Any?): AbstractTreeNode<*>? =
    node as? AbstractTreeNode<*> ?: (node as? DefaultMutableTreeNode)?.userObject as? AbstractTreeNode<*>

  /** Selects the first path of [tree] that [visitor] matches; returns it (null when none does). */
  @JvmStatic fun promiseSelect(tree: JTree?, visitor: TreeVisitor): TreePath? {
    if (tree == null) return null
    val root = tree.model.root as? DefaultMutableTreeNode ?: return null
    val found = root.depthFirstEnumeration().asSequence().map { TreePath((it as DefaultMutableTreeNode).path) }.firstOrNull { visitor.matches(it) }
    found?.let { tree.selectionPath = it }
    return found
  }
}
