/*
 * Builds an anonymous action whose text and description come from the bundle. Performing it fires
 * the session's kick signal with the user's client id value.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.CodeWithMeFrontendBundle
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RemoteControlSession

/** The action that asks the unattended host of [session] to disconnect [user]. */
fun createKickAction(session: RemoteControlSession, user: RdUserModel): AnAction =
  object : AnAction(CodeWithMeFrontendBundle.message("action.kick.text"), CodeWithMeFrontendBundle.message("action.kick.description"), null) {
    override fun actionPerformed(e: AnActionEvent) {
      // Sends the raw client id string, not the user model.
      session.kick.fire(user.userId.clientIdValue)
    }
  }
