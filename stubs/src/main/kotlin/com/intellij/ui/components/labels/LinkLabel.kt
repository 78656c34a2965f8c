// Stand-in of the IDE host's link label: a label drawn as a link that calls its listener when clicked.
package com.intellij.ui.components.labels

import java.awt.Color
import java.awt.Cursor
import java.awt.event.MouseAdapter
import java.awt.event.MouseEvent
import javax.swing.Icon
import javax.swing.JLabel

open class LinkLabel @JvmOverloads constructor(text: String?, icon: Icon?, private val listener: LinkListener? = null) : JLabel(text, icon, LEADING) {
  init {
    foreground = Color(0x3574F0)
    cursor = Cursor.getPredefinedCursor(Cursor.HAND_CURSOR)
    addMouseListener(object : MouseAdapter() {
      override fun mouseClicked(e: MouseEvent) = doClick()
    })
  }

  fun doClick() {
    listener?.linkSelected(this, null)
  }
}
