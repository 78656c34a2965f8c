// Stand-in of the IDE host's editor: a document with a caret, a selection and a scroll position.
package com.intellij.openapi.editor

import com.intellij.openapi.project.Project
import javax.swing.JComponent

interface Editor {
  val document: Document
  val project: Project?
  val component: JComponent
  val contentComponent: JComponent
  val caretModel: CaretModel
  val selectionModel: SelectionModel
  val scrollingModel: ScrollingModel
  val isDisposed: Boolean
}
