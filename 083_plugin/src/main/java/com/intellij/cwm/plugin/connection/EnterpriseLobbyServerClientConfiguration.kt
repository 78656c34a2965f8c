/*
 * Configures the host's enterprise lobby client before a session exists: requests go to the
 * endpoint's server URL, and authorization comes from the base class. When the server answers a
 * session creation, it returns a per-session configuration built from that response, sharing the
 * same scope, endpoint and fingerprint.
 */
package com.intellij.cwm.plugin.connection

import com.intellij.cwm.plugin.common.lobby.LobbyServerSessionClientConfigurations
import com.intellij.cwm.plugin.options.EnterpriseServiceEndpoint
import com.jetbrains.codeWithMe.lobby.CreateSessionResponse
import kotlinx.coroutines.CoroutineScope

class EnterpriseLobbyServerClientConfiguration(
  coroutineScope: CoroutineScope,
  serviceEndpoint: EnterpriseServiceEndpoint,
  override val hostFingerprint: String
) : EnterpriseHostLobbyServerClientConfiguration(coroutineScope, serviceEndpoint) {

  /**
   * No update token exists before a session is created, so reading it here always throws.
   */
  override val sessionUpdateToken: String
    get() = throw UnsupportedOperationException()

  override val apiBaseUrl: String
    get() = serviceEndpoint.serverUrl

  override fun getSessionClientConfiguration(createSessionResponse: CreateSessionResponse): LobbyServerSessionClientConfigurations {
    // The !! makes a response without sessionUpdateToken fail here with NullPointerException.
    return EnterpriseLobbyServerSessionHostClientConfiguration(coroutineScope,
                                                               serviceEndpoint,
                                                               createSessionResponse.sessionId,
                                                               createSessionResponse.sessionUpdateToken!!,
                                                               hostFingerprint)
  }
}
