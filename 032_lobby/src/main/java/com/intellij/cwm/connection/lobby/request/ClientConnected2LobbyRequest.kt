/*
 * Describes a POST to the session's clientConnected2 endpoint, whose body is the given
 * ClientConnectedRequest2 encoded as JSON with lobbyModelClientJsonFormat.
 */
package com.intellij.cwm.connection.lobby.request

import com.intellij.util.net.HTTPMethod
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest2
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import java.net.URI
import kotlinx.serialization.encodeToString

internal class ClientConnected2LobbyRequest(sessionUrl: URI, request: ClientConnectedRequest2) : LobbyRequest() {
  override val kind: LobbyRequestKind = LobbyRequestKind.CLIENT_CONNECTED
  override val method: HTTPMethod = HTTPMethod.POST
  override val url: String = "$sessionUrl/clientConnected2"
  /**
   * The body is encoded once, at construction, so later changes to request do not reach it.
   */
  override val requestString: String = lobbyModelClientJsonFormat.encodeToString(request)
}
