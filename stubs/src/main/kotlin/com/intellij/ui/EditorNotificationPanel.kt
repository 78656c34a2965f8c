// Stand-in of the IDE host's notification strip (a text on a coloured panel with a close link).
package com.intellij.ui

import java.awt.BorderLayout
import java.awt.Color
import javax.swing.JButton
import javax.swing.JLabel
import javax.swing.JPanel

open class EditorNotificationPanel(background: Color?) : JPanel(BorderLayout()) {
  private val label = JLabel()
  private val closeButton = JButton("×").apply { isVisible = false }

  init {
    this.background = background
    add(label, BorderLayout.CENTER)
    add(closeButton, BorderLayout.EAST)
  }

  var text: String
    get() = label.text
    set(value) { label.text = value }

  fun setCloseAction(action: Runnable) {
    closeButton.isVisible = true
    closeButton.addActionListener { action.run() }
  }

  /** Presses the close link, as the user does. */
  fun close() = closeButton.doClick()
}
