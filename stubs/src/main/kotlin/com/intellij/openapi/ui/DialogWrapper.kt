// Stand-in of the IDE host's dialog: its panel is built (so tests can look at it) but not put on
// the screen; showing it prints "[dialog] title: texts [OK/Cancel] -> answer" and takes the answer
// from Host.answers ("ok"/"yes"/"accept" press OK, anything else Cancel), else OK. Shown popups close.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import com.intellij.standin.describe
import javax.swing.JComponent

abstract class DialogWrapper @JvmOverloads constructor(project: Project?, canBeParent: Boolean = true) {
  protected constructor(canBeParent: Boolean) : this(null, canBeParent)

  var title: String = ""
  private var okText = "OK"
  var exitCode: Int = CANCEL_EXIT_CODE
    private set
  val isOK: Boolean get() = exitCode == OK_EXIT_CODE
  var isShowing: Boolean = false
    private set
  var isModal: Boolean = true
  private var cancelText = "Cancel"

  /** The dialog's panel, built by init(). */
  var contentPanel: JComponent? = null
    private set

  protected open fun init() {
    contentPanel = createCenterPanel()
  }

  protected abstract fun createCenterPanel(): JComponent?

  fun setOKButtonText(text: String) { okText = text }
  fun setCancelButtonText(text: String) { cancelText = text }

  protected open fun doOKAction() = close(OK_EXIT_CODE)

  open fun doCancelAction() = close(CANCEL_EXIT_CODE)

  open fun close(exitCode: Int) {
    this.exitCode = exitCode
    isShowing = false
  }

  open fun show() {
    // A modal dialog takes the focus, which closes the shown popups, as in the host.
    com.intellij.openapi.ui.popup.JBPopupFactory.shownPopups().forEach { it.cancel() }
    isShowing = true
    val answer = Host.nextAnswer("ok")
    Host.show("dialog", "$title: ${contentPanel?.let { describe(it) } ?: ""} [$okText/$cancelText] -> $answer")
    if (answer == "ok" || answer == "yes" || answer == "accept") doOKAction() else doCancelAction()
  }

  fun showAndGet(): Boolean {
    show()
    return isOK
  }

  companion object {
    const val OK_EXIT_CODE = 0
    const val CANCEL_EXIT_CODE = 1
    const val CLOSE_EXIT_CODE = CANCEL_EXIT_CODE
  }
}
