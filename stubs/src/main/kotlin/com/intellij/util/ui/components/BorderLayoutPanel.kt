// Stand-in of the IDE host's border-layout panel.
package com.intellij.util.ui.components

import java.awt.BorderLayout
import java.awt.Component
import javax.swing.JPanel

open class BorderLayoutPanel : JPanel(BorderLayout()) {
  fun addToTop(c: Component): BorderLayoutPanel = apply { add(c, BorderLayout.NORTH) }
  fun addToBottom(c: Component): BorderLayoutPanel = apply { add(c, BorderLayout.SOUTH) }
  fun addToLeft(c: Component): BorderLayoutPanel = apply { add(c, BorderLayout.WEST) }
  fun addToRight(c: Component): BorderLayoutPanel = apply { add(c, BorderLayout.EAST) }
  fun addToCenter(c: Component): BorderLayoutPanel = apply { add(c, BorderLayout.CENTER) }
}
