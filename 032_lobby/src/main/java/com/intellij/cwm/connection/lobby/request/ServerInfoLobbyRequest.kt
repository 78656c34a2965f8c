package com.intellij.cwm.connection.lobby.request

import com.intellij.util.net.HTTPMethod
import java.net.URI

/**
 * Reads the server's info with a GET, without a body.
 */
class ServerInfoLobbyRequest(serverUrl: URI): LobbyRequest() {
  override val kind = LobbyRequestKind.SERVER_INFO
  override val method = HTTPMethod.GET
  override val url = "$serverUrl/serverInfo"
  override val requestString: String? = null
}
