// Stand-in of the IDE host's extended tool window.
package com.intellij.openapi.wm.ex

import com.intellij.openapi.wm.ToolWindow
import com.intellij.toolWindow.InternalDecoratorImpl

interface ToolWindowEx : ToolWindow {
  val decorator: InternalDecoratorImpl?
}
