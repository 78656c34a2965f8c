/*
 * Lobby client error raised when a request needs authentication; the cause is optional.
 */
package com.intellij.cwm.plugin.common.lobby

class LobbyAuthenticationRequiredException(
  message: String?,
  cause: Throwable? = null,
) : LobbyClientException(message, cause)
