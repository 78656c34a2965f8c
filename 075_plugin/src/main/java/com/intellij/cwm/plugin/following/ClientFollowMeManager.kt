package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.jetbrains.rd.ide.model.cwmFollowModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.core.protocolModel

/**
 * Following of one client project session: who follows it, and its requests. A guest's session
 * takes its user's follow and stop-following requests from the client's model.
 */
open class ClientFollowMeManager(val session: ClientProjectSession) : LifetimedService() {
  val commonFollowMeManager: FollowMeManager get() = FollowMeManager.getInstance(session.project)

  init {
    if (!session.isLocal) {
      session.protocolModel.cwmFollowModel.follow.change.advise(serviceLifetime) { whom ->
        if (whom != null) commonFollowMeManager.registerFollower(session.clientId, ClientId(whom))
        else if (commonFollowMeManager.followers.containsKey(session.clientId)) commonFollowMeManager.unregisterFollower(session.clientId)
      }
    }
  }

  /** The sessions that follow this one. */
  val followerSessions: List<ClientProjectSession>
    get() = commonFollowMeManager.getFollowers(session.clientId).mapNotNull { ClientSessionsManager.getProjectSession(session.project, it) }

  /** True when this session and [other] follow each other. */
  fun isFullSyncWith(other: ClientProjectSession): Boolean = commonFollowMeManager.isFullSyncBetween(session.clientId, other.clientId)

  /** [who] asks this session's user to follow them; a forced request is followed at once. */
  fun requestFollowing(who: ClientProjectSession, force: Boolean) {
    val whoUser = commonFollowMeManager.getUser(who.clientId)
    ClientId.withClientId(session.clientId) {
      UserNotifications.askForFollowOtherUser(session.project, whoUser, force) {
        commonFollowMeManager.registerFollower(session.clientId, who.clientId)
      }
    }
  }

  /** This session's user stops following. */
  fun requestStopFollowing() {
    if (commonFollowMeManager.followers.containsKey(session.clientId)) commonFollowMeManager.unregisterFollower(session.clientId)
  }

  companion object {
    fun getInstance(session: ClientProjectSession): ClientFollowMeManager = session.getService(ClientFollowMeManager::class.java)
  }
}
