/*
 * Base for lobby calls, where each subclass fixes the kind, target URL, HTTP method and body. By
 * default no HTTP error codes are allowed and no extra headers are added.
 */
package com.intellij.cwm.connection.lobby.request

import com.intellij.util.net.HTTPMethod
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import kotlinx.serialization.encodeToString

abstract class LobbyRequest {
  abstract val kind: LobbyRequestKind
  abstract val url: String
  abstract val method: HTTPMethod
  abstract val requestString: String?
  open val allowedHttpErrorCodes = emptyList<Int>()
  open val additionalHeaders = emptyMap<String, String>()

  /**
   * Inline and reified, so encodeToString picks the serializer for the caller's concrete request
   * type using the shared lobby JSON format.
   */
  protected inline fun <reified TRequest> convertToRequestString(request: TRequest) =
    lobbyModelClientJsonFormat.encodeToString(request)
}
