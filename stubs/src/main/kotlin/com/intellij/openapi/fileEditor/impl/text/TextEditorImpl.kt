// Stand-in of the IDE host's text editor tab: an editor for a file; disposing it releases the editor.
package com.intellij.openapi.fileEditor.impl.text

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.vfs.VirtualFile
import javax.swing.JComponent

class TextEditorImpl(override val file: VirtualFile, override val editor: Editor) : TextEditor {
  override val component: JComponent get() = editor.component
  override fun dispose() = EditorFactory.getInstance().releaseEditor(editor)
  override fun toString() = "TextEditor(${file.name}, $editor)"
}
