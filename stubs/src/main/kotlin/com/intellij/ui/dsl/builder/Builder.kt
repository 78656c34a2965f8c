// Stand-in of the IDE host's UI DSL entry point: `panel { row { ... } }` builds a plain Swing panel.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.ui.DialogPanel

fun panel(init: Panel.() -> Unit): DialogPanel {
  val dialogPanel = DialogPanel()
  Panel(dialogPanel).init()
  return dialogPanel
}
