/*
 * Describes a POST that sends a JoinPollRequest, encoded as JSON with lobbyModelClientJsonFormat,
 * straight to the listen endpoint it is given.
 */
package com.intellij.cwm.connection.lobby.request

import com.intellij.util.net.HTTPMethod
import com.jetbrains.codeWithMe.lobby.JoinPollRequest
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import java.net.URI
import kotlinx.serialization.encodeToString

internal class ClientPollConnectedLobbyRequest(listenEndpointUrl: URI, request: JoinPollRequest) : LobbyRequest() {
  override val kind: LobbyRequestKind = LobbyRequestKind.CLIENT_POLL_CONNECTED
  override val method: HTTPMethod = HTTPMethod.POST
  /**
   * Unlike the other requests, no path is appended; the endpoint URI is used exactly as passed in.
   */
  override val url: String = listenEndpointUrl.toString()
  override val requestString: String = lobbyModelClientJsonFormat.encodeToString(request)
}
