/*
 * Talks to a lobby server from the host side with JSON POST requests. Each public call builds a
 * LobbyRequest against apiBaseUrl and hands it to send, which decodes the reply body and pairs it
 * with the certificate data that jsonPostRequest returns. Most calls keep only the body. heartbeat
 * returns the whole pair, and createSession reads the certificate to mark the session as
 * on-premise. A created session gets its own session client, built from the configuration, and the
 * session's later calls go through that client.
 */
package com.intellij.cwm.plugin.common.lobby

import com.intellij.cwm.connection.lobby.LobbyServerSessionClientImpl
import com.intellij.cwm.connection.lobby.request.ClientPollConnectedLobbyRequest
import com.intellij.cwm.connection.lobby.request.CreateSessionLobbyRequest
import com.intellij.cwm.connection.lobby.request.HeartbeatLobbyRequest
import com.intellij.cwm.connection.lobby.request.LobbyRequest
import com.intellij.cwm.connection.lobby.request.ServerInfoLobbyRequest
import com.intellij.cwm.plugin.common.lobby.LobbyServerApi.isOnPremise
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.license.CertificateDecoder
import com.jetbrains.codeWithMe.lobby.ClientJoinedEvent
import com.jetbrains.codeWithMe.lobby.CreateSessionRequest
import com.jetbrains.codeWithMe.lobby.CreateSessionResponse
import com.jetbrains.codeWithMe.lobby.HeartbeatRequest
import com.jetbrains.codeWithMe.lobby.HeartbeatResponse
import com.jetbrains.codeWithMe.lobby.JoinPollRequest
import com.jetbrains.codeWithMe.lobby.ServerInfoResponse
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import java.net.URI

/**
 * The host's client of a lobby server: server info, sessions, heartbeats and join events.
 */
class LobbyServerClientImpl(
  private val clientConfiguration: HostLobbyServerClientConfiguration,
) : LobbyServerClientBase(clientConfiguration), LobbyServerClient {

  /**
   * The URI is parsed again on every read, so the next request uses the configuration's current
   * value. A malformed string throws URISyntaxException here.
   */
  override val apiBaseUrl: URI
    get() = URI(clientConfiguration.apiBaseUrl)

  override fun serverInfo(): ServerInfoResponse =
    send<ServerInfoResponse>(ServerInfoLobbyRequest(apiBaseUrl)).first

  /**
   * A lobby that creates no more sessions (HTTP 429) gives LobbySessionsLimitReachedException.
   */
  override fun createSession(request: CreateSessionRequest): LobbyServerSession {
    val (response, certificateData) = try {
      send<CreateSessionResponse>(CreateSessionLobbyRequest(apiBaseUrl, request))
    }
    catch (e: ErrorHttpResponseException) {
      // Only 429 becomes the sessions-limit exception. Any other HTTP error is rethrown unchanged,
      // so callers still see the original response code.
      if (e.responseCode == 429) throw LobbySessionsLimitReachedException(e.presentableMessage, e)
      throw e
    }
    // The configuration derives the session's endpoint from the response. For example, the public
    // lobby sends the session's calls to the server URL followed by the session id.
    val sessionClient = LobbyServerSessionClientImpl(clientConfiguration.getSessionClientConfiguration(response))
    return LobbyServerSession(response, sessionClient, certificateData.isOnPremise)
  }

  override fun heartbeat(request: HeartbeatRequest): Pair<HeartbeatResponse, CertificateDecoder.CertificateData> =
    send(HeartbeatLobbyRequest(apiBaseUrl, request))

  /**
   * This call polls the given endpoint, not apiBaseUrl, and drops the certificate half of the
   * reply.
   */
  override fun pollForConnectedClients(listenForClientConnectionEndpoint: URI, hostFingerprint: String, sessionUpdateToken: String?): List<ClientJoinedEvent> =
    send<List<ClientJoinedEvent>>(ClientPollConnectedLobbyRequest(listenForClientConnectionEndpoint, JoinPollRequest(hostFingerprint, sessionUpdateToken))).first

  /**
   * The reified T gives decodeFromString the target type at each call site, which is why send must
   * be inline. The request's allowedHttpErrorCodes are passed as the expected return codes.
   */
  private inline fun <reified T> send(request: LobbyRequest): Pair<T, CertificateDecoder.CertificateData> =
    jsonPostRequest(requestType = request.kind.description, url = request.url, method = request.method, request = request.requestString,
                    expectedReturnCodes = request.allowedHttpErrorCodes, decode = { lobbyModelClientJsonFormat.decodeFromString<T>(it) },
                    headers = request.additionalHeaders)
}
