// Stand-in of the IDE host's theme colour: the light colour of a light/dark pair; a named colour
// comes from the look-and-feel when it has it.
package com.intellij.ui

import java.awt.Color
import javax.swing.UIManager

open class JBColor(regular: Color, val darkVariant: Color) : Color(regular.rgb, true) {
  constructor(regular: Int, dark: Int) : this(Color(regular), Color(dark))

  companion object {
    @JvmField val RED: JBColor = JBColor(Color.RED, Color(0xFF5261))
    @JvmField val GRAY: JBColor = JBColor(Color.GRAY, Color.GRAY)
    @JvmStatic fun namedColor(propertyName: String, defaultColor: Color): Color = UIManager.getColor(propertyName) ?: defaultColor
    @JvmStatic fun namedColor(propertyName: String, defaultValueRGB: Int): Color = namedColor(propertyName, Color(defaultValueRGB))
  }
}
