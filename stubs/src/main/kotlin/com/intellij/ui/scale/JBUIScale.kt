// Stand-in of the IDE host's UI scale: no scaling (scale 1).
package com.intellij.ui.scale

object JBUIScale {
  @JvmStatic fun scale(value: Float): Float = value
}
