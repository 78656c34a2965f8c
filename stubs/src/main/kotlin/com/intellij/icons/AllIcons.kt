// Stand-in of the IDE host's icon set: small plain painted icons, one per icon the built files use.
package com.intellij.icons

import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

/**
 * Stub of the host's icon set. Each icon here is a fixed 16×16 single-colour line drawing, painted
 * in place, unlike the host's icons, which are loaded from image resources.
 */
object AllIcons {
  private class Drawn(private val color: Color, private val draw: Graphics.(Int, Int) -> Unit) : Icon {
    override fun paintIcon(c: Component?, g: Graphics, x: Int, y: Int) { g.color = color; g.draw(x, y) }
    override fun getIconWidth() = 16
    override fun getIconHeight() = 16
  }

  object Ide {
    @JvmField val External_link_arrow: Icon = Drawn(Color(0x3574F0)) { x, y -> drawLine(x + 4, y + 11, x + 11, y + 4); drawLine(x + 6, y + 4, x + 11, y + 4); drawLine(x + 11, y + 4, x + 11, y + 9) }
  }

  object CodeWithMe {
    @JvmField val CwmInvite: Icon = Drawn(Color(0x6C707E)) { x, y -> drawOval(x + 2, y + 2, 7, 7); drawLine(x + 12, y + 9, x + 12, y + 15); drawLine(x + 9, y + 12, x + 15, y + 12) }
    @JvmField val CwmPermissionView: Icon = Drawn(Color(0x6C707E)) { x, y -> drawOval(x + 1, y + 4, 14, 8); fillOval(x + 6, y + 6, 4, 4) }
    @JvmField val CwmPermissionEdit: Icon = Drawn(Color(0x6C707E)) { x, y -> drawLine(x + 3, y + 13, x + 13, y + 3); drawLine(x + 3, y + 13, x + 6, y + 13) }
    @JvmField val CwmPermissionFull: Icon = Drawn(Color(0x6C707E)) { x, y -> drawRect(x + 2, y + 2, 12, 12); fillRect(x + 5, y + 5, 6, 6) }
    @JvmField val CwmPermissionCustom: Icon = Drawn(Color(0x6C707E)) { x, y -> drawOval(x + 3, y + 3, 10, 10); drawLine(x + 8, y + 1, x + 8, y + 15) }
  }

  object General {
    @JvmField val Warning: Icon = Drawn(Color(0xE2A53A)) { x, y -> drawLine(x + 8, y + 2, x + 2, y + 14); drawLine(x + 8, y + 2, x + 14, y + 14); drawLine(x + 2, y + 14, x + 14, y + 14) }
  }
}
