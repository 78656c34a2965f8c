// Stand-in host helper: what a user does in the newest shown popup, given to the launcher after
// the action ids: `click:<text>` presses the button or link with that text, `select:<text>` chooses
// the combobox item drawn with that text. After each step the popup's texts are printed again.
package com.intellij.standin

import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.components.labels.LinkLabel
import java.awt.Component
import java.awt.Container
import javax.swing.AbstractButton
import javax.swing.JComboBox
import javax.swing.JList

fun isUserStep(arg: String): Boolean = arg.startsWith("click:") || arg.startsWith("select:")

fun userStep(arg: String) {
  val text = arg.substringAfter(':')
  // A user waits a moment for the button to show (the popup turns "Link Copied" into "Copy Link" after 800 ms).
  val deadline = System.currentTimeMillis() + 2_000
  while (arg.startsWith("click:") && !showsButton(text) && System.currentTimeMillis() < deadline) Thread.sleep(50)
  onEdt {
    val popup = JBPopupFactory.shownPopups().lastOrNull() ?: error("No popup is shown for '$arg'")
    val all = components(popup.content)
    if (arg.startsWith("click:")) {
      when (val target = all.firstOrNull { it.isButton(text) }) {
        is AbstractButton -> target.doClick()
        is LinkLabel -> target.doClick()
        else -> error("No button '$text' in the popup")
      }
    }
    else {
      val combo = all.filterIsInstance<JComboBox<Any?>>().firstOrNull() ?: error("No combobox in the popup")
      val item = (0 until combo.itemCount).map { combo.getItemAt(it) }.firstOrNull { item ->
        @Suppress("UNCHECKED_CAST")
        val rendered = (combo.renderer as javax.swing.ListCellRenderer<Any?>).getListCellRendererComponent(JList(), item, 1, false, false)
        text in texts(rendered)
      } ?: error("No item '$text' in the combobox")
      combo.selectedItem = item
    }
  }
  waitForEdt()
  JBPopupFactory.shownPopups().lastOrNull()?.let { Host.show("popup", describe(it.content)) }
}

private fun Component.isButton(text: String): Boolean =
  isShowingInTree() && (this is AbstractButton && (this.text == text || text in texts(this)) || (this as? LinkLabel)?.text == text)

private fun showsButton(text: String): Boolean {
  var shows = false
  onEdt { shows = JBPopupFactory.shownPopups().lastOrNull()?.let { popup -> components(popup.content).any { it.isButton(text) } } == true }
  return shows
}

private fun Component.isShowingInTree(): Boolean = isVisible && (this is java.awt.Window || parent?.isShowingInTree() ?: true)

private fun components(c: Component): List<Component> =
  listOf(c) + if (c is Container) c.components.flatMap { components(it) } else emptyList()
