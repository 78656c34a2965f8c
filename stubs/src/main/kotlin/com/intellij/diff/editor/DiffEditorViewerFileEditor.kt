// Stand-in of the IDE host's diff editor tab.
package com.intellij.diff.editor

import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent
import javax.swing.JLabel

class DiffEditorViewerFileEditor(override val file: VirtualFile) : FileEditor {
  override val component: JComponent = JLabel(file.name)
  override fun toString() = "DiffEditor(${file.name})"
}
