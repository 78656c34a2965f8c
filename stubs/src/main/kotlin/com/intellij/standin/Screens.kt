// Stand-in host helper: tells what a screen (a popup or a dialog) shows as one line of text, for
// the printed output and for tests that look at a component tree without showing it.
package com.intellij.standin

import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JLabel
import javax.swing.JList
import javax.swing.text.JTextComponent

/** The visible texts of [component] and its children, in tree order: buttons as [text], a combobox as <selected>. */
fun describe(component: Component): String = texts(component).joinToString(" | ")

fun texts(component: Component): List<String> {
  val out = ArrayList<String>()
  fun walk(c: Component) {
    if (!c.isVisible) return
    when (c) {
      is AbstractButton -> c.text?.takeIf { it.isNotBlank() }?.let { out.add("[$it]") }
      is JLabel -> c.text?.takeIf { it.isNotBlank() }?.let { out.add(it) }
      is JTextComponent -> c.text?.takeIf { it.isNotBlank() }?.let { out.add(it) }
      is JComboBox<*> -> out.add("<${c.selectedItem}>")
      is JList<*> -> out.add("list(${c.model.size})")
    }
    if (c is Container && c !is JComboBox<*>) c.components.forEach { walk(it) }
  }
  walk(component)
  return out
}
