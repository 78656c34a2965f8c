package com.intellij.cwm.plugin.license

import com.intellij.cwm.plugin.common.lobby.CodeWithMeSessionClient
import com.intellij.cwm.plugin.join.RdServerJoinLinkManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import kotlinx.coroutines.delay

/** The project's current session as the guest statistics see it: its id and its lobby state. */
@Service(Service.Level.PROJECT)
class ClientSessionRegistry(private val project: Project) {
  val clientSessionID: String? get() = RdServerJoinLinkManager.getInstance(project).joinLinkData?.sessionId

  /** The lobby state of the session, null without a lobby session. */
  val lobbyState: Any?
    get() = RdServerJoinLinkManager.getInstance(project).joinLinkData?.lobbyServerSession?.let {
      ClientLobbyState(ClientLobbyState.SessionClientRef(CodeWithMeSessionClient(it.sessionClient)))
    }

  companion object {
    fun getInstance(project: Project): ClientSessionRegistry = project.service()
  }
}

/** A session that the lobby knows, with its lobby client. */
class ClientLobbyState(val sessionClient: SessionClientRef?) {
  class SessionClientRef(private val client: CodeWithMeSessionClient) {
    fun getClient(): CodeWithMeSessionClient = client
  }
}

/**
 * Runs [action] up to [attempts] times, waiting 1 s, then [factor] times longer after each failure;
 * the last failure is thrown.
 */
suspend fun ClientSessionRegistry.Companion.communicateWithObserversAboutFailures(factor: Double, attempts: Int, action: suspend () -> Unit) {
  var pause = 1000.0
  repeat(attempts - 1) {
    try {
      return action()
    }
    catch (e: java.io.IOException) {
      delay(pause.toLong())
      pause *= factor
    }
  }
  action()
}
