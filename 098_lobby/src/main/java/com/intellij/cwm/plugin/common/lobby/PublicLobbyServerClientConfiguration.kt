package com.intellij.cwm.plugin.common.lobby

import com.jetbrains.codeWithMe.lobby.CreateSessionResponse

/**
 * Host configuration for the public lobby at [serverUrl]; it sends no authorization headers.
 */
class PublicLobbyServerClientConfiguration(
  private val serverUrl: String,
  override val hostFingerprint: String,
) : HostLobbyServerClientConfiguration {
  override val apiBaseUrl: String
    get() = serverUrl

  /**
   * Only per-session configurations carry an update token.
   */
  override val sessionUpdateToken: String
    get() = throw UnsupportedOperationException()

  override fun getAuthorizationHeaders(): Map<String, String>? = null

  /**
   * The session's calls go to {serverUrl}/{sessionId}, with the session's update token.
   */
  override fun getSessionClientConfiguration(createSessionResponse: CreateSessionResponse): LobbyServerSessionClientConfigurations {
    val sessionUrl = "${serverUrl.trimEnd('/')}/${createSessionResponse.sessionId}"
    val updateToken = createSessionResponse.sessionUpdateToken!!
    return object : HostLobbyServerClientConfiguration, LobbyServerSessionClientConfigurations {
      override val apiBaseUrl = sessionUrl
      override val hostFingerprint = this@PublicLobbyServerClientConfiguration.hostFingerprint
      override val sessionUpdateToken = updateToken
      override fun getAuthorizationHeaders(): Map<String, String>? = null
    }
  }
}
