/*
 * Shows the guest's session-ending and error dialogs, and one balloon notification. Most dialog
 * methods pass a title key and a text to showDialog. The text is either a bundle message or the
 * caller's message, which falls back to bundle text when null. showDialog shows a modal info
 * message and only then runs the optional callback. The error dialog keeps the same order but uses
 * an error dialog. The balloon is not modal and takes no callback.
 */
package com.intellij.cwm.frontend.notifications

import com.intellij.cwm.frontend.CodeWithMeFrontendBundle
import com.intellij.notification.NotificationGroupManager
import com.intellij.notification.NotificationType
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/**
 * The guest's dialogs and notifications. Each dialog is modal: it returns when the user closes it,
 * and then [onClose] runs (the connection-state handler passes the end of the session).
 */
object GuestNotifications {
  /**
   * Looked up through NotificationGroupManager, so it has to match the id the group is registered
   * with.
   */
  private const val GROUP_ID = "CodeWithMe.Guest"

  fun showFollowingStoppedNotification(project: Project) {
    // Informational balloon in the given project; it does not block and runs nothing afterwards.
    NotificationGroupManager.getInstance().getNotificationGroup(GROUP_ID)
      .createNotification(CodeWithMeFrontendBundle.message("notification.following.stopped"), NotificationType.INFORMATION)
      .notify(project)
  }

  fun showGuestLimitReachedDialog(onClose: (() -> Unit)? = null) =
    showDialog("dialog.guest.limit.title", CodeWithMeFrontendBundle.message("dialog.guest.limit.text"), onClose)

  fun showNoRetriesLeftDialog(onClose: (() -> Unit)? = null) =
    showDialog("dialog.no.retries.title", CodeWithMeFrontendBundle.message("dialog.no.retries.text"), onClose)

  /**
   * Unlike the others, the text comes only from the caller, with no bundle fallback.
   */
  fun showSessionNotFoundDialog(message: String, onClose: (() -> Unit)? = null) =
    showDialog("dialog.session.not.found.title", message, onClose)

  /**
   * A null message falls back to the bundle's dialog.declined.text; a non-null one is shown as
   * given. The session-ended and host-exiting dialogs below follow the same rule.
   */
  fun showCwmConnectionDeclinedDialog(message: String?, onClose: (() -> Unit)? = null) =
    showDialog("dialog.declined.title", message ?: CodeWithMeFrontendBundle.message("dialog.declined.text"), onClose)

  fun showFreeSessionEndedDialog(onClose: (() -> Unit)? = null) =
    showDialog("dialog.free.session.ended.title", CodeWithMeFrontendBundle.message("dialog.free.session.ended.text"), onClose)

  fun showKickedByHostDialog(onClose: (() -> Unit)? = null) =
    showDialog("dialog.kicked.title", CodeWithMeFrontendBundle.message("dialog.kicked.text"), onClose)

  fun showSessionEndedByHostDialog(message: String?, onClose: (() -> Unit)? = null) =
    showDialog("dialog.session.ended.title", message ?: CodeWithMeFrontendBundle.message("dialog.session.ended.text"), onClose)

  fun showCwmHostExitingDialog(message: String?, onClose: (() -> Unit)? = null) =
    showDialog("dialog.host.exiting.title", message ?: CodeWithMeFrontendBundle.message("dialog.host.exiting.text"), onClose)

  /**
   * Same order as showDialog, but with an error dialog under the shared error title; the message
   * is shown as given.
   */
  fun showCwmErrorDialog(message: String, onClose: (() -> Unit)? = null) {
    Messages.showErrorDialog(message, CodeWithMeFrontendBundle.message("dialog.error.title"))
    onClose?.invoke()
  }

  /**
   * titleKey is resolved through the bundle here, while message is already final text. onClose
   * runs only after showInfoMessage returns, because that call blocks until the user closes the
   * dialog.
   */
  private fun showDialog(titleKey: String, message: String, onClose: (() -> Unit)?) {
    Messages.showInfoMessage(message, CodeWithMeFrontendBundle.message(titleKey))
    onClose?.invoke()
  }
}
