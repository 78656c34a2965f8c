// Stand-in of the IDE host's file editor: what an editor tab shows for a file.
package com.intellij.openapi.fileEditor

import com.intellij.openapi.Disposable
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

interface FileEditor : Disposable {
  val file: VirtualFile?
  val component: JComponent
  val name: String get() = javaClass.simpleName
  val isValid: Boolean get() = true
  override fun dispose() {}
}
