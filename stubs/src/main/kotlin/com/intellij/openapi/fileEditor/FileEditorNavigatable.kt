// Stand-in of the IDE host's navigation target that opens a file in an editor.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.vfs.VirtualFile
import com.intellij.pom.Navigatable

interface FileEditorNavigatable : Navigatable {
  val file: VirtualFile
  val offset: Int get() = -1
}
