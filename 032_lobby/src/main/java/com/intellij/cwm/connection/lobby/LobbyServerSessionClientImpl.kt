/*
 * Sends session-level requests for a lobby server: each public method wraps its payload in a
 * LobbyRequest aimed at sessionUrl and posts it as JSON through jsonPostRequest from
 * LobbyServerClientBase, decoding the reply with lobbyModelClientJsonFormat. Host-only calls read
 * the fingerprint and update token from a HostLobbyServerClientConfiguration, while
 * getSessionToken requires the guest authorization configuration. Most calls pass through
 * postWithErrorResponseHandle, which turns an HTTP 404 into LobbySessionNotFoundException. Connect
 * and disconnect reports try the newer request first and fall back to the older one on an I/O
 * failure.
 */
package com.intellij.cwm.connection.lobby

import com.intellij.cwm.connection.lobby.request.ClientConnected2LobbyRequest
import com.intellij.cwm.connection.lobby.request.ClientConnectedLobbyRequest
import com.intellij.cwm.connection.lobby.request.ClientDisconnected2LobbyRequest
import com.intellij.cwm.connection.lobby.request.ClientDisconnectedLobbyRequest
import com.intellij.cwm.connection.lobby.request.GetSessionTokenLobbyRequest
import com.intellij.cwm.connection.lobby.request.JoinSessionLobbyRequest
import com.intellij.cwm.connection.lobby.request.LobbyRequest
import com.intellij.cwm.connection.lobby.request.RemoveSessionLobbyRequest
import com.intellij.cwm.connection.lobby.request.SessionInfoLobbyRequest
import com.intellij.cwm.plugin.common.lobby.HostLobbyServerClientConfiguration
import com.intellij.cwm.plugin.common.lobby.LobbyServerApi
import com.intellij.cwm.plugin.common.lobby.LobbyServerClientBase
import com.intellij.cwm.plugin.common.lobby.LobbyServerSessionClient
import com.intellij.cwm.plugin.common.lobby.LobbyServerSessionClientConfigurations
import com.intellij.cwm.plugin.common.lobby.LobbySessionNotFoundException
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientConnectedRequest2
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest
import com.jetbrains.codeWithMe.lobby.ClientDisconnectedRequest2
import com.jetbrains.codeWithMe.lobby.CodeWithMeTransport
import com.jetbrains.codeWithMe.lobby.HideableString
import com.jetbrains.codeWithMe.lobby.JoinRequest
import com.jetbrains.codeWithMe.lobby.JoinResponse
import com.jetbrains.codeWithMe.lobby.RemoveSessionRequest
import com.jetbrains.codeWithMe.lobby.SessionAuthTokenResponse
import com.jetbrains.codeWithMe.lobby.SessionInfoRequest
import com.jetbrains.codeWithMe.lobby.SessionInfoResponse
import com.jetbrains.codeWithMe.lobby.lobbyModelClientJsonFormat
import java.io.IOException
import java.net.URI

/**
 * Holds no state of its own beyond the configuration, whose runtime type decides which methods may
 * be called.
 */
internal class LobbyServerSessionClientImpl(
  private val configuration: LobbyServerSessionClientConfigurations
) : LobbyServerClientBase(configuration), LobbyServerSessionClient {
  /**
   * Builds a new URI from apiBaseUrl on every read, so a malformed base URL throws
   * URISyntaxException at each request.
   */
  override val sessionUrl: URI
    get() = URI(configuration.apiBaseUrl)

  override fun clientConnected(transport: CodeWithMeTransport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
    // Past this check, configuration is smart-cast to the host type, which supplies
    // hostFingerprint and sessionUpdateToken below.
    if (configuration !is HostLobbyServerClientConfiguration) throw IllegalArgumentException("method clientConnected should be called only by host")
    // Try new statistics API first and fallback to the old one if an I/O error happens
    try {
      // Moniker and subject are wrapped in HideableString only when present, and null stays null.
      val lobbyRequest: LobbyRequest = ClientConnected2LobbyRequest(sessionUrl, ClientConnectedRequest2(hostFingerprint = configuration.hostFingerprint, sessionUpdateToken = configuration.sessionUpdateToken, transport = transport, connectionClientId = connectionClientId, connectedClientMoniker = connectedClientMoniker?.let { HideableString(it) }, connectedUserSubject = connectedUserSubject?.let { HideableString(it) }))
      // The decoded EmptyResponse is discarded; only success or an exception matters.
      postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(lobbyRequest)
    } catch (e: IOException) {
      logger.info("Failed to report lobby statistics - connected2. Will try the old one", e)
      // The older request carries just transport and client id; fingerprint, update token, moniker
      // and subject are not sent.
      val lobbyRequest: LobbyRequest = ClientConnectedLobbyRequest(sessionUrl, ClientConnectedRequest(transport, connectionClientId))
      // Posts directly rather than through postWithErrorResponseHandle, so a 404 is not translated
      // here. An exception thrown inside this catch block is not caught by the Throwable clause
      // below and reaches the caller.
      jsonPostRequest(requestType = lobbyRequest.kind.description, url = lobbyRequest.url, method = lobbyRequest.method, request = lobbyRequest.requestString, expectedReturnCodes = lobbyRequest.allowedHttpErrorCodes, decode = { lobbyModelClientJsonFormat.decodeFromString<LobbyServerApi.EmptyResponse>(it) }, headers = lobbyRequest.additionalHeaders)
    }
    catch (t: Throwable) {
      // Any failure of the first attempt other than IOException is only logged, not rethrown, so
      // the caller sees no error.
      logger.warn("Failed to report lobby statistics - connected", t)
    }
  }

  override fun clientDisconnected(transport: CodeWithMeTransport, connectionTimeMs: Long, disconnectReason: String, connectionClientId: String, disconnectedClientMoniker: String?, disconnectedUserSubject: String?) {
    if (configuration !is HostLobbyServerClientConfiguration) throw IllegalArgumentException("method clientDisconnected should be called only by host")
    try {
      // Same shape as the connected report, plus connection time and disconnect reason.
      val lobbyRequest: LobbyRequest = ClientDisconnected2LobbyRequest(sessionUrl, ClientDisconnectedRequest2(hostFingerprint = configuration.hostFingerprint, sessionUpdateToken = configuration.sessionUpdateToken, transport = transport, connectionTimeMs = connectionTimeMs, disconnectReason = disconnectReason, connectionClientId = connectionClientId, disconnectedClientMoniker = disconnectedClientMoniker?.let { HideableString(it) }, disconnectedUserSubject = disconnectedUserSubject?.let { HideableString(it) }))
      postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(lobbyRequest)
    } catch (e: IOException) {
      logger.info("Failed to report lobby statistics - disconnected2. Will try the old one", e)
      // The older disconnect request keeps time, reason and client id but drops the host fields
      // and the optional moniker and subject.
      val lobbyRequest: LobbyRequest = ClientDisconnectedLobbyRequest(sessionUrl, ClientDisconnectedRequest(transport, connectionTimeMs, disconnectReason, connectionClientId))
      jsonPostRequest(requestType = lobbyRequest.kind.description, url = lobbyRequest.url, method = lobbyRequest.method, request = lobbyRequest.requestString, expectedReturnCodes = lobbyRequest.allowedHttpErrorCodes, decode = { lobbyModelClientJsonFormat.decodeFromString<LobbyServerApi.EmptyResponse>(it) }, headers = lobbyRequest.additionalHeaders)
    }
    catch (t: Throwable) {
      logger.warn("Failed to report lobby statistics - disconnected", t)
    }
  }

  /**
   * No configuration check, so both host and guest may query session info.
   */
  override fun sessionInfo(request: SessionInfoRequest): SessionInfoResponse {
    val lobbyRequest: LobbyRequest = SessionInfoLobbyRequest(sessionUrl, request)
    return postWithErrorResponseHandle(lobbyRequest)
  }

  override fun join(request: JoinRequest): JoinResponse {
    val lobbyRequest: LobbyRequest = JoinSessionLobbyRequest(sessionUrl, request)
    return postWithErrorResponseHandle(lobbyRequest)
  }

  override fun removeSession() {
    // Unlike the statistics reports, a failure here, including LobbySessionNotFoundException on
    // 404, propagates to the caller.
    if (configuration !is HostLobbyServerClientConfiguration) throw IllegalArgumentException("method removeSession should be called only by host")
    val lobbyRequest: LobbyRequest = RemoveSessionLobbyRequest(sessionUrl, RemoveSessionRequest(configuration.hostFingerprint, configuration.sessionUpdateToken))
    postWithErrorResponseHandle<LobbyServerApi.EmptyResponse>(lobbyRequest)
  }

  override fun getSessionToken(oneTimeToken: String): SessionAuthTokenResponse {
    // Only the guest authorization configuration may request a token. For example, a host
    // configuration fails here before any request is sent.
    if (configuration !is LobbyServerSessionGuestClientConfigurationForAuthorization) throw IllegalArgumentException("method getSessionToken should be called only by client")
    val lobbyRequest: LobbyRequest = GetSessionTokenLobbyRequest(this.sessionUrl, oneTimeToken)
    // Takes the first component of jsonPostRequest's result, the decoded body; a 404 reaches the
    // caller as ErrorHttpResponseException, not LobbySessionNotFoundException.
    return jsonPostRequest(requestType = lobbyRequest.kind.description, url = lobbyRequest.url, method = lobbyRequest.method, request = lobbyRequest.requestString, expectedReturnCodes = lobbyRequest.allowedHttpErrorCodes, decode = { lobbyModelClientJsonFormat.decodeFromString<SessionAuthTokenResponse>(it) }, headers = lobbyRequest.additionalHeaders).first
  }

  /**
   * Inline with a reified type so decodeFromString<TResp> knows the concrete response type at each
   * call site.
   */
  private inline fun <reified TResp> postWithErrorResponseHandle(request: LobbyRequest): TResp {
    try {
      return jsonPostRequest(requestType = request.kind.description, url = request.url, method = request.method, request = request.requestString, expectedReturnCodes = request.allowedHttpErrorCodes, decode = { lobbyModelClientJsonFormat.decodeFromString<TResp>(it) }, headers = request.additionalHeaders).first
    }
    catch (e: ErrorHttpResponseException) {
      // Only a 404 is mapped, keeping the original exception as the cause; every other HTTP error
      // is rethrown unchanged.
      if (e.responseCode == 404) {
        throw LobbySessionNotFoundException(e.presentableMessage, e)
      }
      else {
        throw e
      }
    }
  }
}
