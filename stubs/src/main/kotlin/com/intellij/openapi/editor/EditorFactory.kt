// Stand-in of the IDE host's editor factory: creates and releases editors and finds a document's.
package com.intellij.openapi.editor

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.project.Project
import java.util.concurrent.CopyOnWriteArrayList
import java.util.stream.Stream

open class EditorFactory {
  private val all = CopyOnWriteArrayList<EditorImpl>()

  /**
   * No editorCreated or editorReleased events reach any listener here, unlike the real factory.
   */
  fun createEditor(document: Document, project: Project?, clientId: ClientId = ClientId.current): EditorImpl =
    EditorImpl(document, project, clientId).also { all.add(it) }

  fun releaseEditor(editor: Editor) {
    all.remove(editor)
    (editor as? EditorImpl)?.release()
  }

  val allEditors: Array<Editor> get() = all.toTypedArray()

  fun editors(document: Document, project: Project?): Stream<Editor> =
    all.filter { it.document === document && (project == null || it.project == project) }.stream().map { it }

  companion object {
    private val INSTANCE = EditorFactory()
    @JvmStatic fun getInstance(): EditorFactory = INSTANCE
  }
}
