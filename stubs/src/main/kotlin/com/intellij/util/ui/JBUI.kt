// Stand-in of the IDE host's UI scaling and theme helpers: plain borders, insets, fonts and colours.
package com.intellij.util.ui

import java.awt.Color
import java.awt.Insets
import javax.swing.BorderFactory
import javax.swing.border.Border

object JBUI {
  /**
   * Gives the value unchanged. The IDE's JBUI multiplies it by the UI scale, as it does for its
   * insets and empty borders.
   */
  @JvmStatic fun scale(value: Int): Int = value
  @JvmStatic fun emptyInsets(): Insets = Insets(0, 0, 0, 0)
  @JvmStatic fun insets(top: Int, left: Int, bottom: Int, right: Int): Insets = Insets(top, left, bottom, right)
  @JvmStatic fun insets(all: Int): Insets = Insets(all, all, all, all)

  object Borders {
    @JvmStatic fun empty(): Border = BorderFactory.createEmptyBorder()
    @JvmStatic fun empty(insets: Insets): Border = BorderFactory.createEmptyBorder(insets.top, insets.left, insets.bottom, insets.right)
    @JvmStatic fun empty(all: Int): Border = BorderFactory.createEmptyBorder(all, all, all, all)
    @JvmStatic fun empty(vertical: Int, horizontal: Int): Border = BorderFactory.createEmptyBorder(vertical, horizontal, vertical, horizontal)
    @JvmStatic fun empty(top: Int, left: Int, bottom: Int, right: Int): Border = BorderFactory.createEmptyBorder(top, left, bottom, right)
  }

  object Fonts {
    @JvmStatic fun label(): JBFont = JBFont.label()
    @JvmStatic fun smallFont(): JBFont = JBFont.small()
  }

  object CurrentTheme {
    object Validator {
      @JvmStatic fun warningBackgroundColor(): Color = Color(0xFFF6DE)
    }

    object Popup {
      @JvmField val BACKGROUND: Color = UIUtil.getListBackground()

      object Selection {
        @JvmStatic fun innerInsets(): Insets = Insets(2, 8, 2, 8)
      }
    }
  }
}
