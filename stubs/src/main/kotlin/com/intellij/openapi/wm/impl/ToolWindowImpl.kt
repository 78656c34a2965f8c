// Stand-in of the IDE host's tool window implementation: its component sits in a frame (decorator);
// the content factory fills it when first shown; showing it prints and tells
// ToolWindowManagerListener on the project bus.
package com.intellij.openapi.wm.impl

import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.RegisterToolWindowTask
import com.intellij.openapi.wm.ToolWindowAnchor
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.standin.Host
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.content.ContentManager
import javax.swing.JComponent
import javax.swing.JPanel

class ToolWindowImpl(private val task: RegisterToolWindowTask, override val project: Project) : ToolWindowEx {
  override val id: String get() = task.id
  override val anchor: ToolWindowAnchor get() = task.anchor
  override val component: JComponent = task.component ?: JPanel()
  override val decorator: InternalDecoratorImpl = InternalDecoratorImpl(component)
  override val contentManager: ContentManager = ContentManager(component)
  /**
   * This is never null here, even before the first show, while the host gives null until its
   * content manager exists.
   */
  override val contentManagerIfCreated: ContentManager? get() = contentManager
  override var isAvailable: Boolean = task.shouldBeAvailable
  @Volatile override var isVisible: Boolean = false
    private set
  private var contentCreated = false

  override fun show(runnable: Runnable?) {
    if (!contentCreated) {
      contentCreated = true
      task.contentFactory?.createToolWindowContent(project, this)
    }
    val wasVisible = isVisible
    isVisible = true
    Host.show("tool window", "$id shown")
    if (!wasVisible) project.messageBus.syncPublisher(ToolWindowManagerListener.TOPIC).toolWindowShown(this)
    runnable?.run()
  }

  override fun hide(runnable: Runnable?) {
    isVisible = false
    Host.show("tool window", "$id hidden")
    runnable?.run()
  }

  override fun toString() = "ToolWindow($id)"
}
