package com.intellij.cwm.plugin.common.users

import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project

/** Balloons about the session's users. */
object UserNotifications {
  private const val GROUP_ID = "Code With Me"

  /** A short success balloon ("green") with its display id for statistics. */
  fun showGreenNotification(project: Project, displayId: String, message: String) {
    NotificationGroupManager.getInstance().getNotificationGroup(GROUP_ID)
      .createNotification(message, NotificationType.INFORMATION)
      .setDisplayId(displayId)
      .notify(project)
  }
}
