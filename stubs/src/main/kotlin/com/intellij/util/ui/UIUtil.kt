// Stand-in of the IDE host's UI colour helpers: the look-and-feel's colours.
package com.intellij.util.ui

import java.awt.Color
import javax.swing.UIManager

object UIUtil {
  private fun color(key: String, default: Color): Color = UIManager.getColor(key) ?: default

  @JvmStatic fun getLabelForeground(): Color = color("Label.foreground", Color.BLACK)
  /**
   * A fixed colour here. The IDE's version reads it from the theme.
   */
  @JvmStatic fun getLabelInfoForeground(): Color = Color(0x6C707E)
  @JvmStatic fun getListForeground(): Color = color("List.foreground", Color.BLACK)
  @JvmStatic fun getListBackground(): Color = color("List.background", Color.WHITE)
  /**
   * The focused flag is ignored. The IDE gives an unfocused list a different selection colour.
   */
  @JvmStatic fun getListSelectionBackground(focused: Boolean): Color = color("List.selectionBackground", Color(0xD5E1FF))
  @JvmStatic fun getListSelectionForeground(focused: Boolean): Color = color("List.selectionForeground", Color.BLACK)
  @JvmStatic fun getPanelBackground(): Color = color("Panel.background", Color(0xF7F8FA))
  @JvmStatic fun getRootPane(component: java.awt.Component?): javax.swing.JRootPane? = javax.swing.SwingUtilities.getRootPane(component)
  @JvmStatic fun getErrorForeground(): Color = Color(0xDB3B4B)

  @JvmStatic fun <T : java.awt.Component> findComponentsOfType(parent: java.awt.Component, cls: Class<T>): List<T> =
    (if (cls.isInstance(parent)) listOf(cls.cast(parent)) else emptyList()) +
    ((parent as? java.awt.Container)?.components?.flatMap { findComponentsOfType(it, cls) } ?: emptyList())
}
