package com.intellij.cwm.connection.lobby

import com.intellij.cwm.plugin.common.lobby.CWMSessionToken
import com.intellij.cwm.plugin.common.lobby.LobbyServerSessionClientConfigurations
import com.intellij.cwm.plugin.common.lobby.sanitizeSessionUrl
import java.net.URL

/**
 * Guest configuration that authorizes with a one-time token
 */
internal class LobbyServerSessionGuestClientConfigurationForAuthorization(
  sessionUrl: URL,
  val oneTimeToken: CWMSessionToken.OneTimeToken
) : LobbyServerSessionClientConfigurations {
  override val apiBaseUrl = sessionUrl.sanitizeSessionUrl()

  /**
   * The one-time token travels as the CWMOneTime header.
   */
  override fun getAuthorizationHeaders() = mapOf("CWMOneTime" to oneTimeToken.token)
}
