/*
 * Mirrors the host's FollowMeManager into UserManager state seen from the host. It registers each
 * user, copies each user's connected flag, keeps the host's followers and the host's lead, and
 * sets the session flag from the join link. Actions on a user either pass the host's and the
 * user's client sessions to BackendUserOperations or change the following map directly. Every
 * subscription ends with the service lifetime, and per-user or per-following entries end with
 * their own lifetimes.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.cwm.plugin.common.users.getClientId
import com.intellij.cwm.plugin.following.BackendUserOperations
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.RdServerJoinLinkManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.project.Project
import com.intellij.util.application
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.addUnique
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rd.util.reactive.setValue

/** The host's users: the follow-me model seen from the host's user. */
class BackendUserManager(project: Project) : UserManager(project) {
  /**
   * Looked up on each access rather than stored.
   */
  private val followMeManager: FollowMeManager get() = FollowMeManager.getInstance(project)

  init {
    val manager = followMeManager
    // registerUser runs under the host's local client id, and each user's registrations end when
    // that user's lifetime does.
    manager.users.view(serviceLifetime) { userLifetime, _, user -> ClientId.withClientId(ClientId.localId) { registerUser(userLifetime, user) } }
    // A session runs while the project has a join link.
    RdServerJoinLinkManager.getInstance(project).joinLink.advise(serviceLifetime) { application.invokeLater { sessionEnabledProperty.set(it != null) } }
    // Binds each connectable user's connected property to the model's value for as long as the
    // user is listed. A user without properties stays unbound.
    connectableUsers.view(serviceLifetime) { userLifetime, _, connectableUser ->
      manager.getUserProperties(connectableUser.user.userId)?.connected?.flowInto(userLifetime, connectableUser.connected)
    }
    // An entry whose target is the host adds the follower to followersList. An entry whose
    // follower is the host sets the lead. Both hold only for the entry's lifetime.
    manager.followers.view(serviceLifetime) { followingLifetime, who, whom ->
      if (whom == ClientId.localId) followersList.addUnique(followingLifetime, manager.getUser(who))
      if (who == ClientId.localId) leadProperty.setValue(followingLifetime, manager.getUser(whom))
    }
  }

  private fun session(user: RdUserModel) = ClientSessionsUtil.session(project, user.getClientId())
  private val hostSession get() = ClientSessionsUtil.session(project, ClientId.localId)

  override fun jumpTo(user: RdUserModel) = BackendUserOperations.jump(hostSession, session(user))
  /**
   * followers is keyed by follower, so the host has at most one target at a time.
   */
  override fun startFollowing(user: RdUserModel) = followMeManager.registerFollower(ClientId.localId, user.getClientId())
  override fun stopFollowing() {
    // Unregisters only when the host follows someone, so calling it while not following does
    // nothing.
    if (followMeManager.followers.containsKey(ClientId.localId)) followMeManager.unregisterFollower(ClientId.localId)
  }
  override fun requestFollowing(user: RdUserModel, force: Boolean) = BackendUserOperations.requestFollowing(hostSession, session(user), force)
  override fun requestStopFollowing(user: RdUserModel) = BackendUserOperations.requestStopFollowing(hostSession, session(user))
  /**
   * Linear search over all users; null when no user has this id.
   */
  override fun getUserById(id: RdUserId): RdUserModel? = followMeManager.users.values.firstOrNull { it.userId == id }
  override fun getUserProperties(user: RdUserModel): RdUserProperties? = followMeManager.getUserProperties(user.userId)
}
