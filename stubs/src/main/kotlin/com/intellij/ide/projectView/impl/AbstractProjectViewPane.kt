// Stand-in of the IDE host's project view pane: a tree of the project's folder (files and folders
// as nodes whose value is the path relative to the project).
package com.intellij.ide.projectView.impl

import com.intellij.ide.util.treeView.AbstractTreeNode
import com.intellij.openapi.project.Project
import java.io.File
import javax.swing.JTree
import javax.swing.tree.DefaultMutableTreeNode
import javax.swing.tree.DefaultTreeModel
import javax.swing.tree.TreePath

open class AbstractProjectViewPane(val project: Project, val id: String, val subId: String? = null) {
  val tree: JTree? = JTree(DefaultTreeModel(buildTree()))
  val selectedPath: TreePath? get() = tree?.selectionPath

  private fun buildTree(): DefaultMutableTreeNode {
    val base = File(project.basePath ?: ".")
    fun node(file: File, parent: AbstractTreeNode<*>?): DefaultMutableTreeNode {
      val value = if (parent == null) project.name else file.relativeTo(base).path
      val treeNode = object : AbstractTreeNode<String>(project, value) {
        override val name: String get() = file.name.ifEmpty { value }
      }.also { it.parent = parent }
      return DefaultMutableTreeNode(treeNode).apply {
        file.listFiles()?.sortedBy { it.name }?.forEach { add(node(it, treeNode)) }
      }
    }
    return node(base, null)
  }

  /** Selects the node with this path relative to the project (what the user does); null when there is none. */
  fun select(relativePath: String): TreePath? {
    val tree = tree ?: return null
    val root = tree.model.root as DefaultMutableTreeNode
    val path = root.depthFirstEnumeration().asSequence().map { it as DefaultMutableTreeNode }
      .firstOrNull { (it.userObject as AbstractTreeNode<*>).value == relativePath }?.let { TreePath(it.path) } ?: return null
    tree.selectionPath = path
    return path
  }
}
