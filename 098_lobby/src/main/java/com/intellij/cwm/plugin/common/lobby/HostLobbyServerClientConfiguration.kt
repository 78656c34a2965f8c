package com.intellij.cwm.plugin.common.lobby

import com.jetbrains.codeWithMe.lobby.CreateSessionResponse

interface HostLobbyServerClientConfiguration : LobbyServerClientConfiguration {
  val hostFingerprint: String

  /**
   * Token that allows updating the session.
   */
  val sessionUpdateToken: String

  /**
   * Returns the client configuration for a created session. Unsupported by default.
   */
  fun getSessionClientConfiguration(
    createSessionResponse: CreateSessionResponse
  ): LobbyServerSessionClientConfigurations {
    // Implementations that can build per-session client settings must override this, because the
    // default always throws.
    throw UnsupportedOperationException()
  }

}
