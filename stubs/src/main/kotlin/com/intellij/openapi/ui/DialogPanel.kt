// Stand-in of the IDE host's dialog panel: the plain Swing panel that the UI DSL builds.
package com.intellij.openapi.ui

import java.awt.Dimension
import javax.swing.JPanel

open class DialogPanel : JPanel() {
  private var minimumWidth = 0

  fun withMinimumWidth(width: Int): DialogPanel = apply { minimumWidth = width }

  override fun getPreferredSize(): Dimension = super.getPreferredSize().also { it.width = maxOf(it.width, minimumWidth) }

  override fun getMinimumSize(): Dimension = super.getMinimumSize().also { it.width = maxOf(it.width, minimumWidth) }
}
