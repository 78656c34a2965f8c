package com.intellij.cwm.plugin.common.lobby

/**
 * HostLobbyServerClientConfiguration extends this with a fingerprint and session update token.
 */
interface LobbyServerClientConfiguration {
  /**
   * Lobby server base URL.
   */
  val apiBaseUrl: String

  /**
   * HTTP headers to supply in requests, such as Authorization.
   */
  fun getAuthorizationHeaders(): Map<String, String>?
}
