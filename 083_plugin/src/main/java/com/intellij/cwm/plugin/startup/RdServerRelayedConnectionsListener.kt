package com.intellij.cwm.plugin.startup

import com.intellij.cwm.plugin.join.CodeWithMeSessionConnectionConfig
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.jetbrains.codeWithMe.lobby.CreateSessionResponse
import com.jetbrains.rd.platform.codeWithMe.protocol.SessionTokenProvider
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.startup.RdServerConnectionManager

/**
 * Guests that reach the host neither directly nor peer-to-peer connect through the lobby's
 * WebSocket relay. The lobby this build talks to answers no relay endpoint in its session
 * response, so a session has no relay to attach to; the attachment is logged and ends with
 * the session.
 */
@Service(Service.Level.APP)
class RdServerRelayedConnectionsListener {
  fun attachToSession(sessionResponse: CreateSessionResponse,
                      sessionLifetimeDef: LifetimeDefinition,
                      connectionManager: RdServerConnectionManager,
                      sessionTokenProvider: SessionTokenProvider,
                      sessionConfig: CodeWithMeSessionConnectionConfig) {
    LOG.warn("Session ${sessionResponse.sessionId}: the lobby gives no WebSocket relay endpoint; guests connect directly only ($sessionConfig)")
    sessionLifetimeDef.onTermination { LOG.info("Session ${sessionResponse.sessionId}: relay attachment ended") }
  }

  companion object {
    private val LOG = logger<RdServerRelayedConnectionsListener>()

    fun getInstance(): RdServerRelayedConnectionsListener = service()
  }
}
