// Stand-in of the IDE host's tool window implementation: a panel in a frame (decorator); showing
// it tells ToolWindowManagerListener on the project bus.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent
import javax.swing.JPanel

class ToolWindowImpl(private val project: Project, override val id: String) : ToolWindowEx {
  override val component: JComponent = JPanel()
  override val decorator: InternalDecoratorImpl = InternalDecoratorImpl(component)
  override val contentManager: ContentManager = ContentManager(component)
  override val contentManagerIfCreated: ContentManager? get() = contentManager
  @Volatile override var isVisible: Boolean = false
    private set

  override fun show(runnable: Runnable?) {
    val wasVisible = isVisible
    isVisible = true
    if (!wasVisible) project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(this)
    runnable?.run()
  }

  override fun hide() { isVisible = false }

  override fun toString() = "ToolWindow($id)"
}
