// Stand-in of the IDE host's tree visitor: finds the tree path whose nodes (converted) equal a path.
package com.intellij.ui.tree

import javax.swing.tree.TreePath

interface TreeVisitor {
  /** True when [path] is the one looked for. */
  fun matches(path: TreePath): Boolean

  class ByTreePath<T>(val path: TreePath, private val converter: (Any?) -> T?) : TreeVisitor {
    override fun matches(path: TreePath): Boolean =
      path.pathCount == this.path.pathCount && path.path.map { converter(it) } == this.path.path.toList()
    override fun toString() = path.toString()
  }
}
