/*
 * Removes a lobby session through the manager's exponential retry helper, using a 2-second period,
 * at most 3 retries and a labelled error message.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.common.lobby.LobbyServerSessionClient

internal suspend fun RdServerJoinLinkManager.removeSessionWithRetry(lobbySessionClient: LobbyServerSessionClient) {
  RdServerJoinLinkManager.withExponentialRetry(
    retryPeriodSeconds = 2.0,
    maxRetries = 3,
    errorMessageLabel = "Failed to remove session"
  ) { lobbySessionClient.removeSession() }
}
