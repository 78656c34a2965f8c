/*
 * Describes a lobby heartbeat: a POST to the server URL with "/heartbeat" appended, carrying the
 * given HeartbeatRequest encoded as JSON.
 */
package com.intellij.cwm.connection.lobby.request

import com.intellij.util.net.HTTPMethod
import com.jetbrains.codeWithMe.lobby.HeartbeatRequest
import java.net.URI

class HeartbeatLobbyRequest(
  serverUrl: URI,
  request: HeartbeatRequest
): LobbyRequest() {
  override val kind = LobbyRequestKind.HEARTBEAT
  override val url = "$serverUrl/heartbeat"
  override val requestString = convertToRequestString(request)
  override val method = HTTPMethod.POST
}
