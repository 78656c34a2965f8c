package com.intellij.cwm.plugin.common.users

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.CommonNotifications
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.codeWithMe.model.RdUserModel

/** Notifications and questions about users and following, shared by the host and the guest. */
object UserNotifications {
  fun showGreenNotification(project: Project, displayId: String, content: String) {
    CommonNotifications.createNotification(displayId, "", content).notify(project)
  }

  /** [user] asks to be followed: a forced request is followed at once, otherwise the user is asked. */
  fun askForFollowOtherUser(project: Project, user: RdUserModel, force: Boolean, onAccept: () -> Unit) {
    if (force) {
      onAccept()
      showNotification(project, CommonNotifications.DisplayId.FOLLOW_REQUEST, CodeWithMeCommonBundle.message("following.forced.message", user.name))
      return
    }
    val answer = Messages.showYesNoDialog(project, CodeWithMeCommonBundle.message("following.request.message", user.name),
                                          CodeWithMeCommonBundle.message("following.request.title"),
                                          CodeWithMeCommonBundle.message("following.request.accept"),
                                          CodeWithMeCommonBundle.message("following.request.decline"), null)
    if (answer == Messages.YES) onAccept()
  }

  /** The user followed [fromUser], who follows [toUser]: the following went on to [toUser]. */
  fun showFollowingRetargetNotification(project: Project, fromUser: RdUserModel, toUser: RdUserModel) {
    showNotification(project, CommonNotifications.DisplayId.FOLLOWING_RETARGET,
                     CodeWithMeCommonBundle.message("following.retarget.message", fromUser.name, toUser.name))
  }

  private fun showNotification(project: Project, displayId: CommonNotifications.DisplayId, content: String) {
    CommonNotifications.createNotification(displayId.value, "", content).notify(project)
  }
}
