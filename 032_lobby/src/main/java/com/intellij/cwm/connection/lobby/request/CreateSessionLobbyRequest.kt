/*
 * Describes a POST to the server's createSession endpoint, whose body is the given
 * CreateSessionRequest encoded as JSON with lobbyModelClientJsonFormat.
 */
package com.intellij.cwm.connection.lobby.request

import com.intellij.util.net.HTTPMethod
import com.jetbrains.codeWithMe.lobby.CreateSessionRequest
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import java.net.URI
import kotlinx.serialization.encodeToString

internal class CreateSessionLobbyRequest(serverUrl: URI, request: CreateSessionRequest) : LobbyRequest() {
  override val kind: LobbyRequestKind = LobbyRequestKind.CREATE_SESSION
  override val method: HTTPMethod = HTTPMethod.POST
  /**
   * This request is built from the server URL rather than a session URL, with createSession
   * appended after a slash.
   */
  override val url: String = "$serverUrl/createSession"
  override val requestString: String = lobbyModelClientJsonFormat.encodeToString(request)
}
