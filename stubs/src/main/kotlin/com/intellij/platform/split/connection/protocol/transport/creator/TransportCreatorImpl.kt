// Stand-in of the IDE host's creator of a guest transport over an accepted connection: its
// transport info once the transport is ready.
package com.intellij.platform.split.connection.protocol.transport.creator

import com.intellij.platform.split.connection.protocol.transport.TransportInfo
import com.jetbrains.rd.util.lifetime.Lifetime
import kotlinx.coroutines.CompletableDeferred

class TransportCreatorImpl {
  private val ready = CompletableDeferred<TransportInfo>()

  /** The transport is ready (called by the side that builds it). */
  fun transportReady(info: TransportInfo) { ready.complete(info) }

  suspend fun awaitTransportInfo(lifetime: Lifetime): TransportInfo = ready.await()
}
