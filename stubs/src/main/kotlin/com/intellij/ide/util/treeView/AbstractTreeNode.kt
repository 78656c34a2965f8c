// Stand-in of the IDE host's tree node of the project view: a value with a name and a parent.
package com.intellij.ide.util.treeView

import com.intellij.openapi.project.Project

open class AbstractTreeNode<T : Any>(val project: Project?, val value: T) {
  var parent: AbstractTreeNode<*>? = null
  open val name: String? get() = value.toString()
  override fun equals(other: Any?) = other is AbstractTreeNode<*> && other.javaClass == javaClass && other.value == value
  override fun hashCode() = value.hashCode()
  override fun toString() = name ?: ""
}
