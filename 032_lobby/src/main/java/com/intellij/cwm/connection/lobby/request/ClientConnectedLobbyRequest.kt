/*
 * Describes a POST to the session's clientConnected endpoint, whose body is the given
 * ClientConnectedRequest encoded as JSON with lobbyModelClientJsonFormat.
 */
package com.intellij.cwm.connection.lobby.request

import com.intellij.util.net.HTTPMethod
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import java.net.URI
import kotlinx.serialization.encodeToString

internal class ClientConnectedLobbyRequest(sessionUrl: URI, request: ClientConnectedRequest) : LobbyRequest() {
  override val kind: LobbyRequestKind = LobbyRequestKind.CLIENT_CONNECTED
  override val method: HTTPMethod = HTTPMethod.POST
  /**
   * The path is appended after a slash, so a sessionUrl that already ends with one gives a double
   * slash.
   */
  override val url: String = "$sessionUrl/clientConnected"
  override val requestString: String = lobbyModelClientJsonFormat.encodeToString(request)
}
