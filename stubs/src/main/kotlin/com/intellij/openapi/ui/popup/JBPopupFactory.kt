// Stand-in of the IDE host's popup factory: builds stand-in popups and knows which are shown.
package com.intellij.openapi.ui.popup

import java.awt.Component
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.SwingUtilities

open class JBPopupFactory {
  fun createComponentPopupBuilder(content: JComponent, preferableFocusComponent: JComponent?): ComponentPopupBuilder =
    ComponentPopupBuilder(content, preferableFocusComponent)

  /** Shown popups opened from inside [parent] (e.g. a combobox's list of a popup). */
  fun getChildPopups(parent: Component): List<JBPopup> =
    shown.filter { p -> p.owner?.let { it === parent || SwingUtilities.isDescendingFrom(it, parent) } == true }

  companion object {
    internal val shown: MutableList<JBPopup> = CopyOnWriteArrayList()
    private val INSTANCE = JBPopupFactory()
    @JvmStatic fun getInstance(): JBPopupFactory = INSTANCE

    /** The popups shown now, newest last. */
    @JvmStatic fun shownPopups(): List<JBPopup> = shown.toList()
  }
}
