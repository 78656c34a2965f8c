// Stand-in of the IDE host's UI DSL vertical alignment of a cell.
package com.intellij.ui.dsl.builder

sealed interface AlignY : Align {
  object TOP : AlignY
  object CENTER : AlignY
  object BOTTOM : AlignY
  object FILL : AlignY
}
