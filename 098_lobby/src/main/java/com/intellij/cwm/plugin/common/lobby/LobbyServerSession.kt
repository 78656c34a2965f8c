package com.intellij.cwm.plugin.common.lobby

import com.jetbrains.codeWithMe.lobby.CreateSessionResponse

/**
 * A session the lobby created, with the client for its calls.
 */
class LobbyServerSession(
  val sessionResponse: CreateSessionResponse,
  val sessionClient: LobbyServerSessionClient,
  val isOnPremise: Boolean,
)
