// Stand-in of the IDE host's font: the look-and-feel's label font and smaller sizes of it.
package com.intellij.util.ui

import java.awt.Font
import javax.swing.UIManager

class JBFont private constructor(font: Font) : Font(font) {

  companion object {
    private fun base(): Font = UIManager.getFont("Label.font") ?: Font(Font.DIALOG, Font.PLAIN, 13)
    @JvmStatic fun label(): JBFont = JBFont(base())
    @JvmStatic fun small(): JBFont = JBFont(base().deriveFont(base().size2D - 2))
    @JvmStatic fun medium(): JBFont = JBFont(base().deriveFont(base().size2D - 1))
    @JvmStatic fun smallOrNewUiMedium(): JBFont = medium()
  }
}
