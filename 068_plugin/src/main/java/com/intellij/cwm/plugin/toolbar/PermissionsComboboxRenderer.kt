/*
 * Renders permission combo box entries. PermissionsMode values and action items are drawn by
 * CWMHostPopupHandlerNewUI.present, and any other value becomes an empty JLabel. Implementing
 * NewUIComboBoxRenderer ties this renderer to the new UI combo box styling.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.ui.ExperimentalUI
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode

import java.awt.Component

import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer

private class PermissionsComboboxRenderer : ListCellRenderer<Any?>, ExperimentalUI.NewUIComboBoxRenderer {
  override fun getListCellRendererComponent(list: JList<out Any?>?,
                                            value: Any?,
                                            index: Int,
                                            isSelected: Boolean,
                                            cellHasFocus: Boolean): Component {
    // Modes are rendered for every index, including -1, which is the combo box's own display slot.
    return when (value) {
      is PermissionsMode -> CWMHostPopupHandlerNewUI.present(value, isSelected, index, false)
      // action items are not rendered in the combobox's own display slot (index -1)
      is CWMHostPopupHandlerNewUI.ActionItem -> if (index != -1) CWMHostPopupHandlerNewUI.present(value, isSelected) else JLabel()
      else -> JLabel()
    }
  }
}
