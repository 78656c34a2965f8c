/*
 * Describes joining a session: a JSON-encoded JoinRequest sent by POST to the session URL as
 * given, with no path appended.
 */
package com.intellij.cwm.connection.lobby.request

import com.intellij.util.net.HTTPMethod
import com.jetbrains.codeWithMe.lobby.JoinRequest
import java.net.URI

class JoinSessionLobbyRequest(
  sessionUrl: URI,
  request: JoinRequest
): LobbyRequest() {
  override val kind = LobbyRequestKind.JOIN_SESSION
  override val method = HTTPMethod.POST
  override val url = sessionUrl.toString()
  override val requestString = convertToRequestString(request)
}
