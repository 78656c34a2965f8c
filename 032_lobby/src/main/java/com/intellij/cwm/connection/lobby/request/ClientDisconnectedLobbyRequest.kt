/*
 * Describes a POST to the session's clientDisconnected endpoint, whose body is the given
 * ClientDisconnectedRequest encoded as JSON with lobbyModelClientJsonFormat.
 */
package com.intellij.cwm.connection.lobby.request

import com.intellij.util.net.HTTPMethod
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import java.net.URI
import kotlinx.serialization.encodeToString

internal class ClientDisconnectedLobbyRequest(sessionUrl: URI, request: ClientDisconnectedRequest) : LobbyRequest() {
  override val kind: LobbyRequestKind = LobbyRequestKind.CLIENT_DISCONNECTED
  override val method: HTTPMethod = HTTPMethod.POST
  /**
   * The path is appended after a slash, so a sessionUrl that already ends with one gives a double
   * slash.
   */
  override val url: String = "$sessionUrl/clientDisconnected"
  override val requestString: String = lobbyModelClientJsonFormat.encodeToString(request)
}
