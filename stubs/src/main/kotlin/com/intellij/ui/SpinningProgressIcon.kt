// Stand-in of the IDE host's spinning progress icon: a still ring.
package com.intellij.ui

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class SpinningProgressIcon : Icon {
  override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) {
    g.color = Color.GRAY
    g.drawArc(x + 2, y + 2, 12, 12, 90, 270)
  }
  override fun getIconWidth(): Int = 16
  override fun getIconHeight(): Int = 16
}
