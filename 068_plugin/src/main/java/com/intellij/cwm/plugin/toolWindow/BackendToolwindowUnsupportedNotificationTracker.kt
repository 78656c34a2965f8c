/*
 * Shows a warning banner in the header of tool windows whose backend mode is unsupported, but only
 * while the project has followers. A message bus listener adds the banner as each tool window is
 * shown. A followers subscription sweeps all tool windows, adding banners when followers appear
 * and removing them when the last one leaves. Closing a banner marks its decorator through a
 * client property so it is not added again, and turning the session off clears those marks.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.Key
import com.intellij.openapi.wm.ToolWindow
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.openapi.wm.ex.ToolWindowEx
import com.intellij.openapi.wm.ex.ToolWindowManagerListener
import com.intellij.toolWindow.InternalDecoratorImpl
import com.intellij.ui.ClientProperty
import com.intellij.ui.EditorNotificationPanel
import com.intellij.util.ui.JBUI
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.CodeWithMePluginBundle
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

@Suppress("OPT_IN_USAGE")
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  init {
    val connection = project.messageBus.connect()
    // The local client's project session must already exist when the tracker is built, or the !!
    // throws.
    val projectSession = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // Shown events are ignored while nobody follows; windows already open are covered by the
        // sweep in the followers subscription.
        if (!hasFollowers()) return

        val backendToolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, projectSession)
        if (backendToolWindowMode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    var isShown = false
    UserManager.getInstance(project).followers.advise(project.lifetime) {
      if (hasFollowers()) {
        // The flag makes each sweep run once per switch between no followers and some. Going from
        // one follower to two does not rescan.
        if (isShown) return@advise
        isShown = true

        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (id in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
          val backendToolWindowMode = BackendToolWindowModeProvider.getBackendToolWindowMode(id, projectSession)
          if (backendToolWindowMode.isUnsupported) {
            addNotification(toolWindow)
          }
        }
      }
      else {
        if (!isShown) return@advise
        isShown = false

        val toolWindowManager = ToolWindowManager.getInstance(project)
        for (id in toolWindowManager.toolWindowIds) {
          val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
          removeNotification(toolWindow)
        }
      }
    }

    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) {
      val toolWindowManager = ToolWindowManager.getInstance(project)
      for (id in toolWindowManager.toolWindowIds) {
        val toolWindow = toolWindowManager.getToolWindow(id) ?: continue
        // Windows with no created content manager are skipped, as addNotification never gave them
        // a banner.
        toolWindow.contentManagerIfCreated ?: continue
        val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: continue

        // Dropping the dismissal mark lets the banner appear again in a later session.
        ClientProperty.remove(decorator, KEY)
      }
    }
  }

  private fun hasFollowers() = !UserManager.getInstance(project).followers.isEmpty()

  private fun addNotification(toolWindow: ToolWindow) {
    toolWindow.contentManagerIfCreated ?: return
    val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return

    // A banner the user closed stays closed until the session is turned off.
    if (ClientProperty.get(decorator, KEY) == true) return

    // An existing header component, ours or any other, is never replaced.
    if (decorator.headerComponent != null) return

    val notification = MyNotification()
    notification.text = CodeWithMePluginBundle.message("backend.toolwindow.unsupported.text")
    notification.toolTipText = CodeWithMePluginBundle.message("backend.toolwindow.unsupported.tooltip")
    notification.setCloseAction {
      val headerComponent = decorator.headerComponent
      // If the header already holds something else, closing changes nothing and records no
      // dismissal.
      if (headerComponent !is MyNotification) return@setCloseAction

      ClientProperty.put(decorator, KEY, true)
      decorator.headerComponent = null
    }

    decorator.headerComponent = notification
  }

  private fun removeNotification(toolWindow: ToolWindow) {
    toolWindow.contentManagerIfCreated ?: return
    val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // Only this tracker's own banner is removed; other header components are left in place.
    if (decorator.headerComponent !is MyNotification) return
    decorator.headerComponent = null
  }

  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())

  companion object {
    /**
     * Set to true on a decorator once the user closes its banner.
     */
    val KEY: Key<Boolean> = Key.create<Boolean>("backend.toolWindow.unsupported")
  }
}
