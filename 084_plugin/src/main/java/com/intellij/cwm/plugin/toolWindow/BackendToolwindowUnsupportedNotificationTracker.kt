/*
 * Shows a warning banner in the header of tool windows whose backend mode is unsupported, but only
 * while the project has followers. A message-bus listener adds the banner when such a tool window
 * is shown. A subscription to the followers collection adds banners to every existing unsupported
 * window when followers appear, and removes them when the last follower leaves. Closing a banner
 * marks its decorator with KEY so it is not added again, and KEY is cleared from all decorators
 * when the session becomes disabled.
 */
package com.intellij.cwm.plugin.toolWindow

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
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
import com.jetbrains.rd.platform.util.getLifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {
  init {
    val connection = project.messageBus.connect()
    // The `!!` makes construction throw if the project has no session for the local client.
    val projectSession = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        if (!hasFollowers()) {
          return
        }
        if (BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, projectSession).isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })
    val userManager = UserManager.getInstance(project)
    val lifetime = project.getLifetime()
    // Records whether banners were added for the current followers, so later follower changes do
    // not rescan, and the removal pass only runs after an add pass.
    var isShown = false
    userManager.followers.advise(lifetime) {
      if (hasFollowers()) {
        if (!isShown) {
          isShown = true

          val toolWindowManager = ToolWindowManager.getInstance(project)
          toolWindowManager.toolWindowIds.forEach {
            val toolWindow = toolWindowManager.getToolWindow(it) ?: return@forEach
            if (BackendToolWindowModeProvider.getBackendToolWindowMode(it, projectSession).isUnsupported) {
              addNotification(toolWindow)
            }
          }
        }
      }
      else if (isShown) {
        isShown = false
        val toolWindowManager = ToolWindowManager.getInstance(project)
        toolWindowManager.toolWindowIds.forEach {
          val toolWindow = toolWindowManager.getToolWindow(it) ?: return@forEach
          removeNotification(toolWindow)
        }
      }
    }
    userManager.sessionEnabled.whenFalse(project.getLifetime()) {
      val toolWindowManager = ToolWindowManager.getInstance(project)
      toolWindowManager.toolWindowIds.forEach {
        val toolWindow = toolWindowManager.getToolWindow(it) ?: return@forEach
        // Windows whose content manager was never created are skipped, the same check
        // addNotification and removeNotification make.
        if (toolWindow.contentManagerIfCreated == null) return@forEach
        val decoratorImpl = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return@forEach
        ClientProperty.remove(decoratorImpl, KEY)
      }
    }
  }

  private fun hasFollowers(): Boolean {
    return !UserManager.getInstance(project).followers.isEmpty()
  }

  private fun addNotification(toolWindow: ToolWindow) {
    if (toolWindow.contentManagerIfCreated == null) return
    val decoratorImpl = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // A decorator whose banner the user already closed gets no new banner until KEY is cleared.
    if (ClientProperty.get(decoratorImpl, KEY) == true) return

    // The banner only goes into an empty header slot; any header component already there is left
    // in place.
    if (decoratorImpl.headerComponent == null) {
      val notification = MyNotification()
      notification.text = CodeWithMeBackendBundle.message("toolwindow.unsupported.notification.text")
      notification.toolTipText = CodeWithMeBackendBundle.message("toolwindow.unsupported.notification.tooltip")
      notification.setCloseAction {
        // A close is ignored if the header now holds something other than a banner from this
        // class.
        if (decoratorImpl.headerComponent !is MyNotification) return@setCloseAction
        ClientProperty.put(decoratorImpl, KEY, true)
        decoratorImpl.headerComponent = null
      }
      decoratorImpl.headerComponent = notification
    }
  }

  private fun removeNotification(toolWindow: ToolWindow) {
    if (toolWindow.contentManagerIfCreated == null) return
    val decoratorImpl = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // Only a banner of this class is removed, never another header component, and KEY stays as it
    // was.
    if (decoratorImpl.headerComponent !is MyNotification) return
    decoratorImpl.headerComponent = null
  }

  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())

  companion object {
    // Set on a decorator once the user has closed its notification; cleared when the session ends
    val KEY = Key.create<Boolean>("BackendToolwindowUnsupportedNotificationTracker")
  }
}
