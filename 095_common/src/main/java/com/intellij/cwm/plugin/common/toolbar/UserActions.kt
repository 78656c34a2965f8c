package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.jetbrains.codeWithMe.model.RdUserModel

/** Opens what [user] is looking at. */
fun UserManager.createJumpToAction(user: RdUserModel): AnAction = userAction("user.action.jump.to", user) { jumpTo(user) }

/** Follows [user]; offered while not following them. */
fun UserManager.createFollowAction(user: RdUserModel): AnAction =
  userAction("user.action.follow", user, { lead.value != user }) { startFollowing(user) }

/** Stops following (or the full sync with) [user]; offered while following them. */
fun UserManager.createStopFollowingAction(user: RdUserModel): AnAction =
  userAction("user.action.stop.following", user, { lead.value == user }) { stopFollowingOrSync() }

/** Follows [user] and asks them to follow back; offered while not in full sync with them. */
fun UserManager.createFullSyncAction(user: RdUserModel): AnAction =
  userAction("user.action.full.sync", user, { !isFullSyncWith(user) }) { startFullSync(user) }

/** Full sync: both users follow each other. */
fun UserManager.startFullSync(user: RdUserModel) {
  startFollowing(user)
  requestFollowing(user, true)
}

private fun userAction(key: String, user: RdUserModel, enabled: () -> Boolean = { true }, perform: () -> Unit): AnAction =
  object : AnAction(CodeWithMeCommonBundle.message(key, user.name)) {
    override fun update(e: AnActionEvent) { e.presentation.isEnabledAndVisible = enabled() }
    override fun actionPerformed(e: AnActionEvent) = perform()
  }
