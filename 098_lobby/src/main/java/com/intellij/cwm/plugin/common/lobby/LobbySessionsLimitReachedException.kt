package com.intellij.cwm.plugin.common.lobby

/**
 * The lobby creates no more sessions (HTTP 429 on create session).
 */
class LobbySessionsLimitReachedException(
  message: String?,
  cause: Throwable? = null,
) : LobbyClientException(message, cause)
