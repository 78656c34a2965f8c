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
  onEdt {
    val popup = JBPopupFactory.shownPopups().lastOrNull()
    if (popup == null && !arg.startsWith("click:")) error("No popup is shown for '$arg'")
    val all = listOfNotNull(popup?.content, hostWindow()).flatMap { components(it) }
    if (arg.startsWith("click:")) {
      val row = all.filterIsInstance<JList<Any?>>().firstNotNullOfOrNull { list -> (0 until list.model.size).firstOrNull { text in texts(rendered(list, it)) }?.let { list to it } }
      when (val target = all.firstOrNull { it.isShowingInTree() && (it is AbstractButton && (it.text == text || text in texts(it)) || (it as? LinkLabel)?.text == text) }) {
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
