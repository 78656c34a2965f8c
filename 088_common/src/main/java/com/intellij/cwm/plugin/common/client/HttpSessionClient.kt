/*
 * Sends session operations to a server over HTTP for one SessionConnection. Each method builds a
 * request object aimed at the connection's server URI and sends it through the inherited
 * sendRequest; executeRequest wraps that call and turns an HTTP 404 into
 * ResourceNotFoundException. Connect and disconnect retry once on a fallback endpoint when the
 * main request fails with IOException, and only log any other failure. Session operations need an
 * AuthenticatedConnection and token exchange needs a TokenConnection, each checked before any
 * request is sent.
 */
package com.intellij.cwm.plugin.common.client

import com.intellij.cwm.plugin.common.client.requests.ClientRequest
import com.intellij.cwm.plugin.common.client.requests.ClientConnectRequest
import com.intellij.cwm.plugin.common.client.requests.ConnectRequest
import com.intellij.cwm.plugin.common.client.requests.DisconnectFallbackRequest
import com.intellij.cwm.plugin.common.client.requests.DisconnectRequest
import com.intellij.cwm.plugin.common.client.requests.RefreshSessionRequest
import com.intellij.cwm.plugin.common.client.requests.SessionRequest
import com.intellij.cwm.plugin.common.client.requests.StatusRequest
import com.intellij.cwm.plugin.common.client.requests.TokenExchangeRequest
import com.intellij.remoteDev.downloader.exceptions.ErrorHttpResponseException
import com.jetbrains.codeWithMe.model.ConnectFallbackBody
import com.jetbrains.codeWithMe.model.ConnectRequestBody
import com.jetbrains.codeWithMe.model.ConnectionTransport
import com.jetbrains.codeWithMe.model.DisconnectFallbackBody
import com.jetbrains.codeWithMe.model.DisconnectRequestBody
import com.jetbrains.codeWithMe.model.Identifier
import com.jetbrains.codeWithMe.model.RefreshSessionBody
import com.jetbrains.codeWithMe.model.SessionDetails
import com.jetbrains.codeWithMe.model.SessionDetailsQuery
import com.jetbrains.codeWithMe.model.SessionStatus
import com.jetbrains.codeWithMe.model.SessionStatusQuery
import com.jetbrains.codeWithMe.model.TokenExchangeResult
import java.io.IOException
import java.net.URI
import java.net.URISyntaxException

/**
 * Because connection is a private val, each require(connection is ...) smart-casts it, so
 * sessionId and token can be read after the check without another cast.
 */
internal class HttpSessionClient(private val connection: SessionConnection) : BaseSessionClient(connection), SessionApi {
  @Throws(URISyntaxException::class)
  override fun getUri(): URI {
    // The server URL is parsed again on every request, so a malformed URL fails each call with
    // URISyntaxException rather than failing at construction.
    return URI(connection.getServerUrl())
  }

  override fun connect(transport: ConnectionTransport, connectionClientId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
    // A wrong connection type throws IllegalArgumentException before the try block, so the
    // fallback and logging below never see it.
    require(connection is AuthenticatedConnection) {
      EncodedStrings.get(1494141362, 1494139803, 1494153492)
    }

    try {
      executeRequest<SessionResponse>(
        ConnectRequest(
          getUri(),
          ConnectRequestBody(
            sessionId = connection.sessionId,
            token = connection.token,
            transport = transport,
            connectionClientId = connectionClientId,
            connectedClientMoniker = connectedClientMoniker?.let(::Identifier),
            connectedUserSubject = connectedUserSubject?.let(::Identifier),
          )
        )
      )
    } catch (e: IOException) {
      // The fallback body carries only the transport and client id; the session id, token, moniker
      // and subject are not sent. If the fallback request throws, the Throwable clause below does
      // not catch it, because it belongs to the same try, so the error reaches the caller.
      logger.info(EncodedStrings.get(1494141365, 1494123193, 1494153492), e)

      // Use the fallback endpoint
      sendRequest<SessionResponse>(ClientConnectRequest(getUri(), ConnectFallbackBody(transport, connectionClientId)))
    } catch (e: Throwable) {
      // Other failures are only logged
      logger.warn(EncodedStrings.get(1494141364, 1494147817, 1494153492), e)
    }
  }

  override fun disconnect(
    transport: ConnectionTransport,
    connectionTimeMs: Long,
    disconnectReason: String,
    connectionClientId: String,
    disconnectedClientMoniker: String?,
    disconnectedUserSubject: String?
  ) {
    // As in connect, this check runs outside the try, so a wrong connection type always reaches
    // the caller.
    require(connection is AuthenticatedConnection) {
      EncodedStrings.get(-464021491, 464019705, -464017247)
    }

    try {
      executeRequest<SessionResponse>(
        DisconnectRequest(
          getUri(),
          DisconnectRequestBody(
            sessionId = connection.sessionId,
            token = connection.token,
            transport = transport,
            connectionTimeMs = connectionTimeMs,
            disconnectReason = disconnectReason,
            connectionClientId = connectionClientId,
            disconnectedClientMoniker = disconnectedClientMoniker?.let(::Identifier),
            disconnectedUserSubject = disconnectedUserSubject?.let(::Identifier)
          )
        )
      )
    } catch (e: IOException) {
      // The fallback keeps the timing, reason and client id but drops the session id, token and
      // both identifiers; an exception from it propagates uncaught.
      logger.info(EncodedStrings.get(-464021490, -464005127, -464017247), e)

      // Use the fallback endpoint
      sendRequest<SessionResponse>(
        DisconnectFallbackRequest(getUri(), DisconnectFallbackBody(transport, connectionTimeMs, disconnectReason, connectionClientId))
      )
    } catch (e: Throwable) {
      // Other failures are only logged
      logger.warn(EncodedStrings.get(-464021489, -464024121, -464017247), e)
    }
  }

  override fun requestSession(request: SessionDetailsQuery): SessionDetails {
    // TResp is inferred from the declared return type, so the response is read as SessionDetails.
    return executeRequest(SessionRequest(getUri(), request))
  }

  override fun requestStatus(request: SessionStatusQuery): SessionStatus {
    return executeRequest(StatusRequest(getUri(), request))
  }

  override fun refreshSession() {
    require(connection is AuthenticatedConnection) {
      EncodedStrings.get(-1639828913, 1639828155, -1639841053)
    }

    // Unlike connect and disconnect, there is no fallback or catch here, so any failure, including
    // a 404 mapped to ResourceNotFoundException, reaches the caller.
    executeRequest<SessionResponse>(
      RefreshSessionRequest(
        getUri(),
        RefreshSessionBody(
          sessionId = connection.sessionId,
          token = connection.token,
        )
      )
    )
  }

  override fun exchangeOneTimeToken(oneTimeToken: String): TokenExchangeResult {
    require(connection is TokenConnection) {
      EncodedStrings.get(-2076636317, -2076607538, -2076623927)
    }
    // This calls sendRequest directly rather than executeRequest, so a 404 surfaces as
    // ErrorHttpResponseException instead of ResourceNotFoundException.
    return sendRequest<TokenExchangeResult>(TokenExchangeRequest(getUri(), oneTimeToken)).first
  }

  /**
   * Declared inline with a reified TResp so that each call site passes its concrete response type
   * on to sendRequest. Only a 404 code is translated. For example, a 404 becomes
   * ResourceNotFoundException with the same presentable message, while a 500 is rethrown
   * unchanged.
   */
  private inline fun <reified TResp : Any> executeRequest(request: ClientRequest): TResp {
    try {
      return sendRequest<TResp>(request).first
    } catch (e: ErrorHttpResponseException) {
      // A missing resource is reported as ResourceNotFoundException
      if (e.responseCode == 404) throw ResourceNotFoundException(e.presentableMessage, e)
      else throw e
    }
  }
}
