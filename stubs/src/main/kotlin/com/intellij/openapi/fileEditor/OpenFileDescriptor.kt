// Stand-in of the IDE host's "open this file (at this offset)" descriptor.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.project.Project
import com.intellij.openapi.vfs.VirtualFile

open class OpenFileDescriptor @JvmOverloads constructor(val project: Project, override val file: VirtualFile,
                                                        override val offset: Int = -1) : FileEditorNavigatable {
  override fun navigate(requestFocus: Boolean) {
    FileEditorManager.getInstance(project).openFileEditor(this, requestFocus)
  }
  override fun toString() = "OpenFileDescriptor($file, $offset)"
}
