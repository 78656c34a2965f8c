package com.intellij.cwm.plugin.common.lobby

import java.net.URL

/**
 * Guest configuration for a join link; it sends no authorization headers.
 */
class LobbyServerSessionGuestClientConfiguration(sessionUrl: URL) : LobbyServerSessionClientConfigurations {
  override val apiBaseUrl = sessionUrl.sanitizeSessionUrl()

  override fun getAuthorizationHeaders(): Map<String, String>? = null
}
