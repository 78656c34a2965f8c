package com.intellij.cwm.plugin.ui

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages

/**
 * Notifications and dialogs of the host side. Each balloon has a display id, listed for statistics
 * by CwmHostBalloonIdsHolder.
 */
object CWMHostNotifications {
  enum class DisplayId(val value: String) {
    GET_JOIN_LINK_COPIED("cwm.host.get.join.link.copied"),
    COPY_JOIN_LINK_COPIED("cwm.host.copy.join.link.copied"),
  }

  enum class SessionsLimitDialogResult { RETRY, CANCEL }

  /** Asks whether to try again after the lobby server refused a new session because of its limit. */
  fun showSessionsLimitDialog(project: Project): SessionsLimitDialogResult {
    val answer = Messages.showYesNoDialog(project,
                                          "The server has reached its limit of sessions. Try again in a few minutes.",
                                          "Session Limit Reached", "Retry", "Cancel", Messages.getWarningIcon())
    return if (answer == Messages.YES) SessionsLimitDialogResult.RETRY else SessionsLimitDialogResult.CANCEL
  }
}
