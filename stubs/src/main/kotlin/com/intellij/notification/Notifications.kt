// Stand-in of the IDE host's notifications: shown by printing them.
package com.intellij.notification

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import javax.swing.Icon

/**
 * Stub of the host's notifications. Notifying only prints the type, title, content, display id and
 * action texts; the project is ignored and the listener is never called. setImportant,
 * setSuggestionType and hideBalloon do nothing, unlike the host, which shows notifications in
 * balloons and a tool window.
 */
enum class NotificationType { IDE_UPDATE, INFORMATION, WARNING, ERROR }

open class Notification(val groupId: String, var title: String, var content: String, val type: NotificationType) {
  constructor(groupId: String, content: String, type: NotificationType) : this(groupId, "", content, type)

  var displayId: String? = null
  var icon: Icon? = null
  var subtitle: String? = null
  val actions: MutableList<AnAction> = ArrayList()
  var isExpired: Boolean = false
    private set

  fun setDisplayId(id: String): Notification = apply { displayId = id }
  fun setIcon(icon: Icon?): Notification = apply { this.icon = icon }
  fun setTitle(title: String?): Notification = apply { this.title = title ?: "" }
  fun setSubtitle(subtitle: String?): Notification = apply { this.subtitle = subtitle }
  fun addAction(action: AnAction): Notification = apply { actions.add(action) }
  fun setImportant(important: Boolean): Notification = this
  fun setSuggestionType(suggestion: Boolean): Notification = this
  fun expire() { isExpired = true }
  var listener: NotificationListener? = null
    private set
  fun setListener(listener: NotificationListener): Notification = apply { this.listener = listener }
  fun hideBalloon() {}

  fun notify(project: Project?) = Notifications.Bus.notify(this, project)
}

class NotificationGroup(val displayId: String) {
  fun createNotification(content: String, type: NotificationType): Notification = Notification(displayId, content, type)
  fun createNotification(title: String, content: String, type: NotificationType): Notification = Notification(displayId, title, content, type)
}

abstract class NotificationGroupManager {
  abstract fun getNotificationGroup(groupId: String): NotificationGroup
  companion object {
    @JvmStatic fun getInstance(): NotificationGroupManager = object : NotificationGroupManager() {
      override fun getNotificationGroup(groupId: String) = NotificationGroup(groupId)
    }
  }
}

interface Notifications {
  object Bus {
    @JvmStatic @JvmOverloads
    fun notify(notification: Notification, project: Project? = null) {
      val id = notification.displayId?.let { " [$it]" } ?: ""
      val actions = if (notification.actions.isEmpty()) "" else " {" + notification.actions.joinToString { it.templateText ?: "" } + "}"
      Host.show("notification", "${notification.type} ${notification.title}: ${notification.content}$id$actions")
    }
  }
}
