// Stand-in of the IDE host's empty icon: paints nothing, takes room.
package com.intellij.util.ui

import java.awt.Component
import java.awt.Graphics
import javax.swing.Icon

class EmptyIcon private constructor(private val width: Int, private val height: Int) : Icon {
  override fun paintIcon(c: Component?, g: Graphics?, x: Int, y: Int) {}
  override fun getIconWidth(): Int = width
  override fun getIconHeight(): Int = height

  companion object {
    /**
     * Each call makes a new unscaled icon. The IDE's EmptyIcon caches its icons and scales them.
     */
    @JvmStatic fun create(size: Int): EmptyIcon = EmptyIcon(size, size)
    @JvmStatic fun create(width: Int, height: Int): EmptyIcon = EmptyIcon(width, height)
    @JvmStatic fun create(base: Icon): EmptyIcon = EmptyIcon(base.iconWidth, base.iconHeight)
  }
}
