/*
 * Hands a newly accepted transport to the connection manager once it is ready. It waits a bounded
 * time for the transport info and applies an optional per-type delay before handing over. If the
 * info does not arrive within the configured ready timeout, the function logs a warning and
 * returns without passing anything on.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.connection.CwmConnectionManagerImpl
import com.intellij.openapi.diagnostic.debug
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.impl.config.ConnectionConfiguration
import com.intellij.platform.split.connection.network.quic.QuicServer
import com.intellij.platform.split.connection.protocol.transport.creator.TransportCreatorImpl
import com.jetbrains.rd.platform.protocol.EdtScheduler
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.connection.config.BackendConnectionConfiguration
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun handleAcceptedTransport(transportType: TransportType,
                                             acceptData: QuicServer.AcceptData,
                                             allowTransportDelay: Boolean,
                                             cwmConnectionManager: CwmConnectionManagerImpl,
                                             lifetime: Lifetime,
                                             creator: TransportCreatorImpl,
                                             acceptedTransportLifetime: LifetimeDefinition) {
  val transportReadyTimeout = ConnectionConfiguration.transportReadyTimeout.value

  // `withTimeoutOrNull` cancels the wait and yields null once the timeout elapses. The wait is
  // bound to `acceptedTransportLifetime`, not to the outer `lifetime`.
  val transportInfo = withTimeoutOrNull(transportReadyTimeout) {
    creator.awaitTransportInfo(acceptedTransportLifetime)
  }

  if (transportInfo == null) {
    LOG.warn("Transport (type: $transportType, peer: ${acceptData.peer}) is not ready for connection " +
             "after timeout: ${ConnectionConfiguration.transportReadyTimeout.value}")
    return
  }

  // A delay applies only when the caller allows it and a value is configured for this transport
  // type. A null result means no delay for that type.
  val transportDelay = BackendConnectionConfiguration.getTransportDelay(transportType)
  if (allowTransportDelay && transportDelay != null) {
    LOG.debug { "Delay transport (type: $transportType, peer: ${acceptData.peer}) to: <$transportDelay>" }
    delay(transportDelay)
  }

  // The manager receives the outer `lifetime`, so the transport it handles is tied to that
  // lifetime rather than to the accepted-transport one.
  cwmConnectionManager.handleNewTransport(lifetime, transportInfo, EdtScheduler)
}
