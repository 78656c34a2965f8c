// Stand-in of the IDE host's virtual file: a path (equal paths are the same file).
package com.intellij.openapi.vfs

open class VirtualFile(val path: String) : com.intellij.openapi.util.UserDataHolderBase() {
  open val name: String get() = path.substringAfterLast('/')
  open val isValid: Boolean get() = true
  open val url: String get() = "file://$path"
  override fun equals(other: Any?) = other is VirtualFile && other.javaClass == javaClass && other.path == path
  override fun hashCode() = path.hashCode()
  override fun toString() = url
}
