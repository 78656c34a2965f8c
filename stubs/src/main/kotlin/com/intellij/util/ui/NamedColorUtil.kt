// Stand-in of the IDE host's named colours.
package com.intellij.util.ui

import java.awt.Color

object NamedColorUtil {
  @JvmStatic fun getListSelectionForeground(focused: Boolean): Color = UIUtil.getListSelectionForeground(focused)
  @JvmStatic fun getInactiveTextColor(): Color = UIUtil.getLabelInfoForeground()
}
