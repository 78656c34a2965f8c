/*
 * Describes removing a session: a DELETE to the session URL that still sends a JSON-encoded
 * RemoveSessionRequest body.
 */
package com.intellij.cwm.connection.lobby.request

import com.intellij.util.net.HTTPMethod
import com.jetbrains.codeWithMe.lobby.RemoveSessionRequest
import java.net.URI

class RemoveSessionLobbyRequest(
  sessionUrl: URI,
  request: RemoveSessionRequest,
): LobbyRequest() {
  override val kind = LobbyRequestKind.REMOVE_SESSION
  override val url = sessionUrl.toString()
  override val method = HTTPMethod.DELETE
  override val requestString = convertToRequestString(request)
  /**
   * Replaces the base's empty list, so 404 counts as an allowed error code for this request.
   */
  override val allowedHttpErrorCodes = listOf(404)
}
