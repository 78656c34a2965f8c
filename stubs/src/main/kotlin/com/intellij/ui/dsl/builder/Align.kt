// Stand-in of the IDE host's UI DSL alignment of a cell (both directions).
package com.intellij.ui.dsl.builder

sealed interface Align {
  companion object {
    @JvmField val FILL: Align = AlignBoth(AlignX.FILL, AlignY.FILL)
    @JvmField val CENTER: Align = AlignBoth(AlignX.CENTER, AlignY.CENTER)
  }
}

class AlignBoth(val alignX: AlignX, val alignY: AlignY) : Align
