/*
 * Forwards guest connect and disconnect reports to the wrapped lobby session client, passing each
 * argument through unchanged and in the same order; it keeps no state and makes no checks of its
 * own.
 */
package com.intellij.cwm.plugin.common.lobby

import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport

/** The host's lobby client of its session, as the guest statistics report to it. */
class CodeWithMeSessionClient(private val lobbyClient: LobbyServerSessionClient) {
  fun onClientConnected(transport: CodeWithMeTransport, clientAnonymizedInstallId: String,
                        connectedClientMoniker: String?, connectedUserSubject: String?) =
    lobbyClient.clientConnected(transport, clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)

  /**
   * The disconnect report also carries how long the guest was connected, in milliseconds, and a
   * reason string.
   */
  fun onClientDisconnected(transport: CodeWithMeTransport, connectionTimeMs: Long, disconnectReason: String,
                           clientAnonymizedInstallId: String, disconnectedClientMoniker: String?, disconnectedUserSubject: String?) =
    lobbyClient.clientDisconnected(transport, connectionTimeMs, disconnectReason, clientAnonymizedInstallId,
                                   disconnectedClientMoniker, disconnectedUserSubject)
}
