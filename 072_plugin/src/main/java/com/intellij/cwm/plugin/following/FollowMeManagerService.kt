package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionListener
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.util.lifetime
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.jetbrains.codeWithMe.model.RdUserModel

/**
 * The host's follow-me model of a project: the host user, and a user for each guest's project
 * session while it lasts. Each session gets its [ClientFollowMeManager].
 */
class FollowMeManagerService(val project: Project) : FollowMeManager(project.lifetime) {
  init {
    initializeHostUserLifetime()
    application.messageBus.connect(project).subscribe(ClientSessionListener.TOPIC, object : ClientSessionListener {
      override fun projectSessionStarted(session: ClientProjectSession) {
        if (session.project == project) registerGuest(session)
      }
    })
    ClientSessionsManager.getProjectSessions(project, ClientKind.REMOTE).forEach { registerGuest(it) }
  }

  private fun registerGuest(session: ClientProjectSession) {
    if (users.containsKey(session.clientId)) return
    registerUser(session.createLifetime(), session.clientId, session.name)
    ClientFollowMeManager.getInstance(session)
  }

  override fun assertIsDispatchThread() = ThreadingAssertions.assertEventDispatchThread()

  /** Tells [who] that the following went on to the user [whomUser] follows. */
  override fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel) {
    val transitiveUser = getUser(transitiveFollowId)
    ClientId.withClientId(who) {
      UserNotifications.showFollowingRetargetNotification(project, whomUser, transitiveUser)
    }
  }
}
