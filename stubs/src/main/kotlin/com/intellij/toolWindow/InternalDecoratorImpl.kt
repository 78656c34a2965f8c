// Stand-in of the IDE host's tool window frame: a header slot above the tool window's component.
package com.intellij.toolWindow

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

class InternalDecoratorImpl(content: JComponent) : JPanel(BorderLayout()) {
  init {
    add(content, BorderLayout.CENTER)
  }

  var headerComponent: JComponent? = null
    set(value) {
      field?.let { remove(it) }
      field = value
      value?.let { add(it, BorderLayout.NORTH) }
      revalidate()
    }
}
