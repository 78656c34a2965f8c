// Stand-in of the IDE host's UI DSL gaps: plain pixel insets around a cell.
package com.intellij.ui.dsl.gridLayout

import java.awt.Insets

data class UnscaledGaps(val top: Int = 0, val left: Int = 0, val bottom: Int = 0, val right: Int = 0) {
  fun toInsets(): Insets = Insets(top, left, bottom, right)

  companion object {
    @JvmField val EMPTY = UnscaledGaps()
  }
}
