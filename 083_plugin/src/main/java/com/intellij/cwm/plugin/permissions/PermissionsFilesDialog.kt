package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.AlignX
import com.intellij.ui.dsl.builder.panel
import javax.swing.JComponent
import javax.swing.JTextArea

/**
 * Edits the files hidden from guests, one path or pattern a line. OK writes the lines back into
 * [excludedFiles]; Cancel leaves it as it was.
 */
class PermissionsFilesDialog(project: Project, private val excludedFiles: MutableList<String>) : DialogWrapper(project) {
  private val editor = JTextArea(excludedFiles.joinToString("\n"), 8, 40)

  init {
    title = "Files Hidden from Guests"
    init()
  }

  override fun createCenterPanel(): JComponent = panel {
    row { label("Paths or patterns, one a line:") }
    row { cell(editor).align(AlignX.FILL) }
  }

  override fun doOKAction() {
    excludedFiles.clear()
    excludedFiles.addAll(editor.text.lines().map { it.trim() }.filter { it.isNotEmpty() })
    super.doOKAction()
  }
}
