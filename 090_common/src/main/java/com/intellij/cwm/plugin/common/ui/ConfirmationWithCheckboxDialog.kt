/*
 * Shows a message and a check box in a dialog with no parent project. The first two options rename
 * OK and Cancel, and a missing option keeps the default text. After the dialog closes, the caller
 * reads checkBox to learn its state.
 */
package com.intellij.cwm.plugin.common.ui

import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.panel
import javax.swing.Icon
import javax.swing.JCheckBox
import javax.swing.JComponent

/**
 * A question with a check box: the first option closes with OK, the second with Cancel.
 */
class ConfirmationWithCheckboxDialog(
  private val message: String,
  title: String,
  options: Array<String>,
  checkboxText: String,
  checked: Boolean,
  defaultOptionIndex: Int,
  focusedOptionIndex: Int,
  private val icon: Icon?,
  doNotAskOption: Any? = null,
) : DialogWrapper(null as com.intellij.openapi.project.Project?) {
  val checkBox = JCheckBox(checkboxText, checked)

  init {
    this.title = title
    options.getOrNull(0)?.let { setOKButtonText(it) }
    options.getOrNull(1)?.let { setCancelButtonText(it) }
    init()
  }

  override fun createCenterPanel(): JComponent = panel {
    row { label(message) }
    row { cell(checkBox) }
  }
}
