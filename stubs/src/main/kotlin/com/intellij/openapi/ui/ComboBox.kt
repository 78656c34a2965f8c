// Stand-in of the IDE host's combobox: a plain JComboBox. Choosing an item that is not selectable
// tells the item listeners of it (as SELECTED) but keeps the current selection.
package com.intellij.openapi.ui

import java.awt.event.ItemEvent
import javax.swing.JComboBox

open class ComboBox<E>(items: Array<E>) : JComboBox<E>(items) {
  /** The host draws the list in its own popup when false; the stand-in always uses Swing's. */
  var isSwingPopup: Boolean = true

  interface SelectableItem {
    fun isSelectable(): Boolean
  }

  override fun setSelectedItem(anObject: Any?) {
    if (anObject is SelectableItem && !anObject.isSelectable()) {
      fireItemStateChanged(ItemEvent(this, ItemEvent.ITEM_STATE_CHANGED, anObject, ItemEvent.SELECTED))
      return
    }
    super.setSelectedItem(anObject)
  }
}
