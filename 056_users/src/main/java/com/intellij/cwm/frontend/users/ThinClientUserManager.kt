/*
 * Mirrors a backend user model into the shared user manager on a thin client. Once bindWithModel
 * is called, reactive views copy users, followers and connection states into the base class's
 * collections, each scoped to the lifetime of the item it came from. Following works through the
 * model's follow property and request signals. Local requests are fired inside a cookie so the
 * matching handlers skip them, while remote ones raise notifications. The other overrides read or
 * write the lateinit model, so bindWithModel must run before them.
 */
package com.intellij.cwm.frontend.users

import com.intellij.cwm.frontend.notifications.GuestNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.common.users.UserRequestFollowingCookie
import com.intellij.cwm.plugin.common.users.isHost
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.Separator
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.project.Project
import com.intellij.platform.frontend.split.FrontendProcessInfo
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserFollowingRequest
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.platform.RdConstants
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost

class ThinClientUserManager internal constructor(project: Project) : UserManager(project) {
  companion object {
    private val logger = Logger.getInstance(ThinClientUserManager::class.java)
  }

  /**
   * Actions are allowed only when this frontend process is not the controller.
   */
  val cwmActionsAllowed: Boolean
    get() = !FrontendProcessInfo.isController


  private lateinit var model: UserModel

  internal fun bindWithModel(userModel: UserModel) {
    this.model = userModel

    // Each connectable user's connected flag follows the model's property for as long as that user
    // stays in the list; users without properties in the model are skipped.
    connectableUsers.view(serviceLifetime) { connectableUserLt, _, connectableUser ->
      val properties = model.userProperties[connectableUser.user.userId] ?: return@view
      properties.connected.flowInto(connectableUserLt, connectableUser.connected)
    }

    // Each user is registered with its name sanitized, for the lifetime of its map entry.
    model.users.view(serviceLifetime) { lt, _, user ->
      registerUser(lt, user.sanitizeUser())
    }

    model.followers.view(serviceLifetime) { lt, _, userId ->
      val user = checkNotNull(model.users[userId]) { "$userId" }
      logger.debug { "${user.userId.clientIdValue}${user.name}" }
      // addUnique ties the entry to lt, so the follower leaves the list when the model removes it.
      followersList.addUnique(lt, user)
    }

    //update the lead when the followed user changes
    model.follow.advise(serviceLifetime) { userId ->
      if (userId == null) {
        logger.debug { "" }
      }
      else {
        logger.debug { "$userId" }
      }
      // A null follow value, or an id missing from users, clears the lead.
      leadProperty.value = userId?.let { model.users[it] }
    }

    //request to follow somebody from another client
    model.followingRequest.advise(serviceLifetime) { request ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      val user = checkNotNull(model.users[request.userId]) { "${request.userId}" }
      logger.debug {"${user.userId.clientIdValue}${user.name}" }
      UserNotifications.askForFollowOtherUser(project, user, request.force) { startFollowing(user) }
    }

    //request to stop following somebody from another client
    model.stopFollowingRequest.advise(serviceLifetime) { userId ->
      if (UserRequestFollowingCookie.isLocalChange) return@advise
      // The stop request must target the local user; any other id makes check throw.
      check(userId == me.value?.userId) //it's action on me
      if (lead.value != null) {
        logger.debug { "" }
        stopFollowing()
        GuestNotifications.showFollowingStoppedNotification(project)
      }
    }

    //retarget of following
    model.followingRetarget.advise(serviceLifetime) { retarget ->
      UserNotifications.showFollowingRetargetNotification(project, retarget.fromUser, retarget.toUser)
    }

    // sessionEnabledProperty is set on a later pass of the application queue, after all
    // subscriptions above exist.
    application.invokeLater { sessionEnabledProperty.set(true) }
  }

  /**
   * Builds a new model instead of changing the incoming one; userId and colorBucket are kept and
   * only disallowed name characters are removed.
   */
  private fun RdUserModel.sanitizeUser(): RdUserModel {
    return RdUserModel(userId,
                       RdConstants.notAllowedNameCharactersRegex.replace(name, ""),
                       colorBucket)
  }

  override fun jumpTo(user: RdUserModel) {
    logger.debug { "${user.userId}" }
    model.jumpTo.fire(user.userId)
  }

  override fun startFollowing(user: RdUserModel) {
    // Finds the map key whose user has the same userId; zero or several matches give null, which
    // clears the follow.
    val userId = model.users.entries.singleOrNull { it.value.userId == user.userId }?.key
    model.follow.value = userId

    setRecentLead(Property(lead.value))
  }

  override fun stopFollowing() {
    // The lead is captured before follow is cleared, so the recent lead is the old one rather than
    // null.
    val oldLead = Property(lead.value)
    model.follow.value = null
    setRecentLead(oldLead)
  }

  override fun requestFollowing(user: RdUserModel, force: Boolean) {
    // The cookie marks this fire as local, so this client's own followingRequest handler ignores
    // it.
    UserRequestFollowingCookie.using {
      model.followingRequest.fire(RdUserFollowingRequest(user.userId, force))
    }
  }

  override fun requestStopFollowing(user: RdUserModel) {
    UserRequestFollowingCookie.using {
      model.stopFollowingRequest.fire(user.userId)
    }
  }

  override fun getUserById(id: RdUserId): RdUserModel? = model.users[id]

  override fun getUserProperties(user: RdUserModel): RdUserProperties? = model.userProperties[user.userId]

  override fun createUserActions(user: RdUserModel): List<AnAction> {
    // A kick action is added only when an unattended-host session exists and the user is not the
    // host.
    val session = ThinClientUnattendedHostControlHost.getInstance().session.value?.model?.session?.value
    return if (session == null || user.isHost())
      super.createUserActions(user)
    else
      super.createUserActions(user) + listOf(
        Separator(),
        createKickAction(session, user)
      )
  }
}
