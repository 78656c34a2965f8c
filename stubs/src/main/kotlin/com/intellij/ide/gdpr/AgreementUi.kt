// Stand-in of the IDE host's agreement dialog: built by showAgreementUi, not put on the screen. It
// prints "[dialog] title: text [accept/decline] -> answer" and takes the answer from Host.answers:
// "ok"/"yes"/"accept" ticks the check box and presses accept, anything else declines; none left: accept.
package com.intellij.ide.gdpr

import com.intellij.standin.Host
import javax.swing.JCheckBox

class AgreementUi {
  var htmlText: String = ""
  var exitOnCancel: Boolean = true
  var useRtfPane: Boolean = true
  var title: String = ""

  /** The open dialog: its buttons close it with a code. */
  class Dialog {
    var exitCode: Int = -1
      private set
    fun close(code: Int) { exitCode = code }
  }

  private var decline: Pair<String, (Dialog) -> Unit>? = null
  private var accept: Pair<String, (Dialog) -> Unit>? = null
  private var acceptEnabled = true
  private var checkBox: Pair<String, (JCheckBox) -> Unit>? = null

  fun declineButton(text: String, action: (Dialog) -> Unit) { decline = text to action }
  fun acceptButton(text: String, isEnabled: Boolean, action: (Dialog) -> Unit) { accept = text to action; acceptEnabled = isEnabled }
  fun checkBox(text: String, action: (JCheckBox) -> Unit) { checkBox = text to action }
  fun enableAcceptButton(state: Boolean) { acceptEnabled = state }
  fun focusToAcceptButton() {}

  internal fun show(): Int {
    val dialog = Dialog()
    val answer = Host.nextAnswer("accept")
    val text = htmlText.replace(Regex("<[^>]*>"), " ").replace(Regex("\\s+"), " ").trim()
    Host.show("dialog", "$title: $text [${checkBox?.first}] [${accept?.first}/${decline?.first}] -> $answer")
    if (answer == "ok" || answer == "yes" || answer == "accept") {
      checkBox?.let { (text, action) -> action(JCheckBox(text, true)) }
      if (acceptEnabled) accept?.second?.invoke(dialog) else decline?.second?.invoke(dialog)
    }
    else decline?.second?.invoke(dialog)
    return dialog.exitCode
  }
}

/** Shows the agreement; true when it was accepted (closed with 0). */
fun showAgreementUi(build: AgreementUi.() -> Unit): Boolean = AgreementUi().apply(build).show() == 0
