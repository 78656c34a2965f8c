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
      is JLabel -> c.text?.let { plain(it) }?.takeIf { it.isNotBlank() }?.let { out.add(it) }
      is JTextComponent -> c.text?.takeIf { it.isNotBlank() }?.let { out.add(it) }
      is JComboBox<*> -> out.add("<" + selectedText(c) + ">")
      is JList<*> -> out.add("list(${c.model.size})")
    }
    if (c is Container && c !is JComboBox<*>) c.components.forEach { walk(it) }
  }
  walk(component)
  return out
}

/** The combobox's selection as its renderer draws it (index -1), else its toString. */
@Suppress("UNCHECKED_CAST")
private fun selectedText(combo: JComboBox<*>): String {
  val renderer = combo.renderer as? javax.swing.ListCellRenderer<Any?> ?: return combo.selectedItem.toString()
  val drawn = renderer.getListCellRendererComponent(JList(), combo.selectedItem, -1, false, false)
  return texts(drawn).joinToString(" ").ifEmpty { combo.selectedItem.toString() }
}

/** The text of an HTML label without its tags and entities. */
private fun plain(text: String): String = if (!text.startsWith("<html>")) text else
  text.replace(Regex("<br>"), " ").replace(Regex("<[^>]*>"), "").replace("&lt;", "<").replace("&gt;", ">").replace("&amp;", "&").trim()
