/*
 * Shows a warning panel in the header of tool windows whose backend mode is unsupported, but only
 * while the project has followers. A listener adds the panel to each such window as it is shown,
 * and a followers handler adds or removes panels across all windows when followers appear or
 * disappear. When the user closes a panel, KEY marks that window's decorator so the panel is not
 * added again. When the session becomes disabled, those marks are cleared so panels can reappear
 * later.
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
import com.jetbrains.rd.platform.util.lifetime
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.whenFalse
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider

/**
 * While there are followers, shows a notification in the header of tool windows that are unsupported on the backend
 */
class BackendToolwindowUnsupportedNotificationTracker(val project: Project) {

  init {
    val connection = project.messageBus.connect()
    // The `!!` throws during construction if the project has no session for the local client.
    val session = ClientSessionsManager.getProjectSession(project, ClientId.localId)!!
    connection.subscribe(ToolWindowManagerListener.TOPIC, object : ToolWindowManagerListener {
      override fun toolWindowShown(toolWindow: ToolWindow) {
        // A window opened while nobody follows gets no panel; the followers handler covers it
        // later by scanning all windows.
        if (!hasFollowers()) return
        val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(toolWindow.id, session)
        if (mode.isUnsupported) {
          addNotification(toolWindow)
        }
      }
    })

    var isShown = false
    // The change event is ignored and the collection is re-read, so `isShown` limits the work to
    // real transitions: a second follower joining finds `isShown` already true and changes
    // nothing.
    UserManager.getInstance(project).followers.advise(project.lifetime) { _ ->
      val hasFollowers = hasFollowers()
      if (hasFollowers) {
        if (isShown) return@advise
        isShown = true
        val toolWindowManager = ToolWindowManager.getInstance(project)
        toolWindowManager.toolWindowIds.forEach {
          val toolWindow = toolWindowManager.getToolWindow(it) ?: return@forEach
          val mode = BackendToolWindowModeProvider.getBackendToolWindowMode(it, session)
          if (mode.isUnsupported) {
            addNotification(toolWindow)
          }
        }
      }
      else {
        // Without this guard, every follower change while the collection is empty would rescan and
        // strip headers again.
        if (!isShown) return@advise
        isShown = false
        val toolWindowManager = ToolWindowManager.getInstance(project)
        toolWindowManager.toolWindowIds.forEach {
          val toolWindow = toolWindowManager.getToolWindow(it) ?: return@forEach
          removeNotification(toolWindow)
        }
      }
    }

    // Clearing the close marks here means a dismissed panel shows again in a later session.
    UserManager.getInstance(project).sessionEnabled.whenFalse(project.lifetime) { onSessionDisabled(it) }
  }

  private fun onSessionDisabled(lt: Lifetime) {
    val toolWindowManager = ToolWindowManager.getInstance(project)
    toolWindowManager.toolWindowIds.forEach {
      val toolWindow = toolWindowManager.getToolWindow(it) ?: return@forEach
      // Matches the content-manager check in `addNotification`, which never touches such windows.
      if (toolWindow.contentManagerIfCreated == null) return@forEach
      val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return@forEach
      ClientProperty.remove(decorator, KEY)
    }
  }

  private fun hasFollowers() = UserManager.getInstance(project).followers.isNotEmpty()

  private fun addNotification(toolWindow: ToolWindow) {
    if (toolWindow.contentManagerIfCreated == null) return

    val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // A true value means the user dismissed the panel, so it stays hidden until the session is
    // disabled.
    if (ClientProperty.get(decorator, KEY) == true) return  // toolwindow was closed by user

    // An existing header component is left in place; the panel only fills an empty header.
    if (decorator.headerComponent == null) {
      val notificationPanel = MyNotification().apply {
        text = CodeWithMeBackendBundle.message("cwm.backend.only.notification")
        toolTipText = CodeWithMeBackendBundle.message("cwm.backend.toolwindow.tooltip")
        setCloseAction {
          // If another component replaced the panel, closing leaves that header alone and sets no
          // mark.
          if (decorator.headerComponent !is MyNotification) return@setCloseAction
          ClientProperty.put(decorator, KEY, true)
          decorator.headerComponent = null
        }
      }
      decorator.headerComponent = notificationPanel
    }
  }

  private fun removeNotification(toolWindow: ToolWindow) {
    if (toolWindow.contentManagerIfCreated == null) return

    val decorator = (toolWindow as? ToolWindowEx)?.decorator as? InternalDecoratorImpl ?: return
    // Only this tracker's own panel is removed; any other header component stays.
    if (decorator.headerComponent !is MyNotification) return

    decorator.headerComponent = null
  }

  /**
   * The private type lets the `is MyNotification` checks tell this panel apart from header
   * components set elsewhere.
   */
  private class MyNotification : EditorNotificationPanel(JBUI.CurrentTheme.Validator.warningBackgroundColor())

  companion object {
    // Marks a decorator whose notification was closed by the user
    val KEY = Key.create<Boolean>("BackendToolwindowUnsupportedNotificationTracker.KEY")
  }
}
