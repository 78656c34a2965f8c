/*
 * Sealed root of the lobby client errors, so every subclass must live in this package and module.
 */
package com.intellij.cwm.plugin.common.lobby

sealed class LobbyClientException(
  message: String?,
  cause: Throwable? = null,
) : Exception(message, cause)
