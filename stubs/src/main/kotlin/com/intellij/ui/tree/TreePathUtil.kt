// Stand-in of the IDE host's tree path helpers.
package com.intellij.ui.tree

import javax.swing.tree.TreePath

object TreePathUtil {
  /** The path from the root to [node], walking up with [getParent]. */
  @JvmStatic fun <T : Any> pathToCustomNode(node: T, getParent: (T) -> T?): TreePath =
    TreePath(generateSequence(node) { getParent(it) }.toList().asReversed().toTypedArray<Any>())
}
