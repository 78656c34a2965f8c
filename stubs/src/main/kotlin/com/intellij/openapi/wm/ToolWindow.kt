// Stand-in of the IDE host's tool window.
package com.intellij.openapi.wm

import com.intellij.ui.content.ContentManager
import javax.swing.JComponent

interface ToolWindow {
  val id: String
  val isVisible: Boolean
  val component: JComponent
  val contentManager: ContentManager
  val contentManagerIfCreated: ContentManager?
  fun show() = show(null)
  fun show(runnable: Runnable?)
  fun hide()
}
