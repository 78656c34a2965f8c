/*
 * Picks a permission label's foreground color from its selection state and the popup state flags.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.util.ui.NamedColorUtil
import com.intellij.util.ui.UIUtil

import javax.swing.JLabel

internal class PermissionItemLabelStyle(private val isSelected: Boolean) : (JLabel) -> Unit {

  override fun invoke(label: JLabel) {
    // With null flags the selection-color helper handles both states; with flags, only selected
    // labels use it and the rest get the plain list color.
    if (CWMHostPopupHandlerNewUI.stateFlags() == null || isSelected) {
      label.foreground = NamedColorUtil.getListSelectionForeground(isSelected)
    }
    else {
      label.foreground = UIUtil.getListForeground()
    }
  }
}
