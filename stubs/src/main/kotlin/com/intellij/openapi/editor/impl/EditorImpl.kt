// Stand-in of the IDE host's editor implementation: the editor of one client (clientId), a Swing
// component (a scroll pane around a text area) and a disposable that ends with the editor.
package com.intellij.openapi.editor.impl

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.CaretModel
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.ScrollingModel
import com.intellij.openapi.editor.SelectionModel
import com.intellij.openapi.editor.ex.EditorEx
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Disposer
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel
import javax.swing.JScrollPane
import javax.swing.JTextArea

class EditorImpl(override val document: Document, override val project: Project?, val clientId: ClientId) : EditorEx {
  val disposable: Disposable = Disposer.newDisposable()
  override val contentComponent: JComponent = JTextArea(document.text)
  override val scrollPane: JScrollPane = JScrollPane(contentComponent)
  override val component: JComponent = JPanel(BorderLayout()).apply { add(scrollPane, BorderLayout.CENTER) }
  override val caretModel = CaretModel(this)
  override val selectionModel = SelectionModel(this)
  override val scrollingModel = ScrollingModel()
  override val isDisposed: Boolean get() = Disposer.isDisposed(disposable)

  fun release() = Disposer.dispose(disposable)

  override fun toString() = "Editor($clientId, caret=${caretModel.offset}, scroll=${scrollingModel.verticalScrollOffset})"
}
