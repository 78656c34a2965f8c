package com.intellij.cwm.plugin.common

import com.intellij.notification.Notification
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType

/**
 * Notifications shared by the host and the guest. Each balloon has a display id, listed for
 * statistics by CwmBalloonIdsHolder.
 */
object CommonNotifications {
  const val GROUP_ID = "CWM"

  enum class DisplayId(val value: String) {
    ACCEPT_DECLINE("cwm.accept.decline"),
    FOLLOW_REQUEST("cwm.follow.request"),
    FOLLOWING_RETARGET("cwm.following.retarget"),
  }

  fun createNotification(displayId: String, title: String, content: String): Notification =
    NotificationGroupManager.getInstance().getNotificationGroup(GROUP_ID)
      .createNotification(title, content, NotificationType.INFORMATION)
      .setDisplayId(displayId)
}
