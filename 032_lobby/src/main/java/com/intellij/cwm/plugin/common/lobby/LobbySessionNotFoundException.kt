package com.intellij.cwm.plugin.common.lobby

/**
 * The lobby does not know the session (HTTP 404).
 */
class LobbySessionNotFoundException(
  message: String?,
  cause: Throwable? = null,
) : LobbyClientException(message, cause)
