/*
 * Renders combo box list cells by delegating to CWMHostPopupHandlerNewUI.present, and falls back
 * to an empty JLabel for any other value.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.ui.ExperimentalUI
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode

import java.awt.Component

import javax.swing.JLabel
import javax.swing.JList
import javax.swing.ListCellRenderer

class PermissionsComboRenderer : ListCellRenderer<Any?>, ExperimentalUI.NewUIComboBoxRenderer {
  override fun getListCellRendererComponent(
    list: JList<out Any?>?,
    value: Any?,
    index: Int,
    isSelected: Boolean,
    cellHasFocus: Boolean,
  ): Component {
    // Swing passes index -1 for the combo's closed display cell, so an ActionItem shows there as
    // an empty label, while a PermissionsMode renders in both the list and the display cell.
    return when (value) {
      is PermissionsMode -> CWMHostPopupHandlerNewUI.present(value, isSelected, index, false)
      is CWMHostPopupHandlerNewUI.ActionItem -> if (index != -1) CWMHostPopupHandlerNewUI.present(value, isSelected) else JLabel()
      else -> JLabel()
    }
  }
}
