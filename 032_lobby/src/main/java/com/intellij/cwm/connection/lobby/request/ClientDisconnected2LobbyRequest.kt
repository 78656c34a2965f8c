/*
 * Describes a POST to the session's clientDisconnected2 endpoint, whose body is the given
 * ClientDisconnectedRequest2 encoded as JSON with lobbyModelClientJsonFormat.
 */
package com.intellij.cwm.connection.lobby.request

import com.intellij.util.net.HTTPMethod
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest2
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import java.net.URI
import kotlinx.serialization.encodeToString

internal class ClientDisconnected2LobbyRequest(sessionUrl: URI, request: ClientDisconnectedRequest2) : LobbyRequest() {
  override val kind: LobbyRequestKind = LobbyRequestKind.CLIENT_DISCONNECTED
  override val method: HTTPMethod = HTTPMethod.POST
  override val url: String = "$sessionUrl/clientDisconnected2"
  /**
   * The body is encoded once, at construction, so later changes to request do not reach it.
   */
  override val requestString: String = lobbyModelClientJsonFormat.encodeToString(request)
}
