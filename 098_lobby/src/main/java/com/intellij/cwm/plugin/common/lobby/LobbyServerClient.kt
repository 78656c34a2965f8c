package com.intellij.cwm.plugin.common.lobby

import com.jetbrains.codeWithMe.license.CertificateDecoder
import com.jetbrains.codeWithMe.lobby.ClientJoinedEvent
import com.jetbrains.codeWithMe.lobby.CreateSessionRequest
import com.jetbrains.codeWithMe.lobby.HeartbeatRequest
import com.jetbrains.codeWithMe.lobby.HeartbeatResponse
import com.jetbrains.codeWithMe.lobby.ServerInfoResponse
import java.net.URI

/**
 * createHostClient returns the client of the last server reached after redirects.
 */
interface LobbyServerClient {

  /**
   * Lobby server API base URL.
   */
  val apiBaseUrl: URI

  /**
   * Create and initiate the session.
   */
  fun createSession(request: CreateSessionRequest): LobbyServerSession

  /**
   * The certificate data returned with the response can be checked with isOnPremise.
   */
  fun heartbeat(request: HeartbeatRequest): Pair<HeartbeatResponse, CertificateDecoder.CertificateData>

  /**
   * Polls [listenForClientConnectionEndpoint] for client join events.
   */
  fun pollForConnectedClients(listenForClientConnectionEndpoint: URI, hostFingerprint: String, sessionUpdateToken: String?): List<ClientJoinedEvent>

  /**
   * Returns information about the server reported directly by its API.
   */
  fun serverInfo(): ServerInfoResponse
}
