// Stand-in of the IDE host's message dialogs: each is printed, and a question takes its answer
// from Host.answers (-Dstandin.answers=yes,no,...), else its default.
package com.intellij.openapi.ui

import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import javax.swing.Icon

/**
 * Dialogs are printed rather than shown, and every icon getter gives null here, unlike the host,
 * which gives its dialog icons.
 */
object Messages {
  const val OK = 0
  const val YES = 0
  const val NO = 1
  const val CANCEL = 2

  @JvmStatic fun getErrorIcon(): Icon? = null
  @JvmStatic fun getWarningIcon(): Icon? = null
  @JvmStatic fun getInformationIcon(): Icon? = null
  @JvmStatic fun getQuestionIcon(): Icon? = null

  @JvmStatic fun showErrorDialog(project: Project?, message: String?, title: String?) = Host.show("error dialog", "$title: $message")
  @JvmStatic fun showErrorDialog(message: String?, title: String?) = Host.show("error dialog", "$title: $message")
  @JvmStatic fun showInfoMessage(project: Project?, message: String?, title: String?) = Host.show("info dialog", "$title: $message")
  @JvmStatic fun showInfoMessage(message: String?, title: String?) = Host.show("info dialog", "$title: $message")
  @JvmStatic fun showWarningDialog(project: Project?, message: String?, title: String?) = Host.show("warning dialog", "$title: $message")
  @JvmStatic fun showMessageDialog(project: Project?, message: String?, title: String?, icon: Icon?) = Host.show("dialog", "$title: $message")

  @JvmStatic fun showYesNoDialog(project: Project?, message: String?, title: String?, icon: Icon?): Int =
    ask("$title: $message", "yes")

  @JvmStatic fun showYesNoDialog(project: Project?, message: String?, title: String?, yesText: String?, noText: String?, icon: Icon?): Int =
    ask("$title: $message [$yesText/$noText]", "yes")

  /**
   * Any answer but "yes" or "ok" gives NO (1) here, where the host's OK/Cancel dialog returns
   * CANCEL (2); OK is 0 in both.
   */
  @JvmStatic fun showOkCancelDialog(project: Project?, message: String?, title: String?, okText: String?, cancelText: String?, icon: Icon?): Int =
    ask("$title: $message [$okText/$cancelText]", "yes")

  /** The typed password from the answers; an empty answer cancels (null). */
  @JvmStatic fun showPasswordDialog(project: Project?, message: String?, title: String?, icon: Icon?): String? {
    val answer = Host.nextAnswer("")
    Host.show("password dialog", "$title: $message -> ${if (answer.isEmpty()) "cancelled" else "***"}")
    return answer.ifEmpty { null }
  }

  /** The typed text from the answers; an empty answer cancels (null). */
  @JvmStatic fun showInputDialog(message: String?, title: String?, icon: Icon?): String? {
    val answer = Host.nextAnswer("")
    Host.show("input dialog", "$title: $message -> ${answer.ifEmpty { "cancelled" }}")
    return answer.ifEmpty { null }
  }

  private fun ask(text: String, default: String): Int {
    val answer = Host.nextAnswer(default)
    Host.show("question", "$text -> $answer")
    return if (answer == "yes" || answer == "ok") YES else NO
  }
}
