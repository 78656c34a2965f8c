package com.intellij.cwm.connection.lobby.request

import com.intellij.util.net.HTTPMethod
import com.jetbrains.codeWithMe.lobby.SessionAuthTokenRequest
import java.net.URI

/**
 * Exchanges a one-time token for a session auth token under the session URL.
 */
class GetSessionTokenLobbyRequest(
  sessionUrl: URI,
  oneTimeToken: String,
): LobbyRequest() {
  override val kind = LobbyRequestKind.GET_SESSION_TOKEN
  override val method = HTTPMethod.POST
  override val url = "$sessionUrl/sessionToken"
  override val requestString = convertToRequestString(SessionAuthTokenRequest(oneTimeToken))
}
