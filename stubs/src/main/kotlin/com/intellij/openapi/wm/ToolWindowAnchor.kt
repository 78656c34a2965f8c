// Stand-in of the IDE host's tool window anchors.
package com.intellij.openapi.wm

class ToolWindowAnchor private constructor(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmField val TOP = ToolWindowAnchor("top")
    @JvmField val LEFT = ToolWindowAnchor("left")
    @JvmField val BOTTOM = ToolWindowAnchor("bottom")
    @JvmField val RIGHT = ToolWindowAnchor("right")
  }
}
