/*
 * Describes a session info query: a POST to the session URL plus "/info", with a JSON-encoded
 * SessionInfoRequest body.
 */
package com.intellij.cwm.connection.lobby.request

import com.intellij.util.net.HTTPMethod
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest
import java.net.URI

class SessionInfoLobbyRequest(
  sessionUrl: URI,
  request: SessionInfoRequest
): LobbyRequest() {
  override val kind = LobbyRequestKind.SESSION_INFO
  override val url = "$sessionUrl/info"
  override val requestString: String? = convertToRequestString(request)
  override val method = HTTPMethod.POST
}
