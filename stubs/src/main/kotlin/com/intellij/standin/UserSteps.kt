// Stand-in host helper: what a user does in the newest shown popup, given to the launcher after
// the action ids: `click:<text>` presses the button or link with that text (or a list row drawn with it;
// else a button of the panes on the host's window), `select:<text>` chooses
// the combobox item drawn with that text. After each step the popup's texts are printed again.
package com.intellij.standin

import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.ui.components.labels.LinkLabel
import java.awt.Component
import java.awt.Container
import java.awt.event.MouseEvent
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
    val popup = JBPopupFactory.shownPopups().lastOrNull()
    if (popup == null && !arg.startsWith("click:")) error("No popup is shown for '$arg'")
    val all = clickable()
    if (arg.startsWith("click:")) {
      val row = rowOf(all, text)
      when (val target = all.firstOrNull { it.isButton(text) }) {
        is AbstractButton -> target.doClick()
        is LinkLabel -> target.doClick()
        else -> row?.let { (list, index) ->
          list.selectedIndex = index
          list.dispatchEvent(MouseEvent(list, MouseEvent.MOUSE_CLICKED, System.currentTimeMillis(), 0, 0, 0, 1, false))
        } ?: error("No button '$text' in the popup or the host's window")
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

/** The components a click can reach: the newest popup's and the host's window's. */
private fun clickable(): List<Component> =
  listOfNotNull(JBPopupFactory.shownPopups().lastOrNull()?.content, hostWindow()).flatMap { components(it) }

private fun rowOf(all: List<Component>, text: String): Pair<JList<Any?>, Int>? =
  all.filterIsInstance<JList<Any?>>().firstNotNullOfOrNull { list -> (0 until list.model.size).firstOrNull { text in texts(rendered(list, it)) }?.let { list to it } }

private fun showsButton(text: String): Boolean {
  var shows = false
  onEdt { shows = clickable().let { all -> all.any { it.isButton(text) } || rowOf(all, text) != null } }
  return shows
}

/** The host's window (the local user's editors, with the panes shown over them). */
private fun hostWindow(): Component? = Host.projects.lastOrNull { !it.isDisposed }?.let { project ->
  ClientSessions.appSessions().first { it.isLocal }.getProjectSession(project).getService(ClientFileEditorManager::class.java).rootPane?.layeredPane
}

@Suppress("UNCHECKED_CAST")
private fun rendered(list: JList<Any?>, index: Int): Component =
  (list.cellRenderer as javax.swing.ListCellRenderer<Any?>).getListCellRendererComponent(list, list.model.getElementAt(index), index, false, false)

private fun Component.isShowingInTree(): Boolean = isVisible && (this is java.awt.Window || parent?.isShowingInTree() ?: true)

private fun components(c: Component): List<Component> =
  listOf(c) + if (c is Container) c.components.flatMap { components(it) } else emptyList()
