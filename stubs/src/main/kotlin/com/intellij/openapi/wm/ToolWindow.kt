// Stand-in of the IDE host's tool window.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent

/**
 * Only a few of the host's tool window members.
 */
interface ToolWindow {
  val id: String
  val project: Project
  val anchor: ToolWindowAnchor
  val component: JComponent
  var isAvailable: Boolean
  val isVisible: Boolean
  val contentManager: ContentManager
  val contentManagerIfCreated: ContentManager?
  fun show(runnable: Runnable?)
  fun show() = show(null)
  fun hide(runnable: Runnable?)
  fun hide() = hide(null)
}
