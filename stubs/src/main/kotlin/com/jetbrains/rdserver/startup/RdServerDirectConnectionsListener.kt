// Stand-in of the host's TCP listener for guests that connect directly: a server socket on this
// machine (a wildcard address is bound on loopback only), closed when its lifetime ends. The
// stand-in host speaks no guest protocol on it.
package com.jetbrains.rdserver.startup

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.protocol.SessionTokenProvider
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket

class RdServerDirectConnectionsListener private constructor() {
  fun startListener(lifetime: Lifetime,
                    connectionManager: RdServerConnectionManager,
                    address: InetAddress?,
                    port: RdServerPort = RdServerPort.Any,
                    isDebug: Boolean = false,
                    isUnattended: Boolean = false,
                    sessionTokenProvider: SessionTokenProvider? = null): Pair<ServerSocket, Int> {
    val bindAddress = if (address == null || address.isAnyLocalAddress) InetAddress.getLoopbackAddress() else address
    val socket = ServerSocket()
    socket.bind(InetSocketAddress(bindAddress, (port as? RdServerPort.Fixed)?.port ?: 0))
    lifetime.onTermination { socket.close() }
    Logger.getInstance(RdServerDirectConnectionsListener::class.java).info("Listening for guests on ${socket.localSocketAddress}")
    return socket to socket.localPort
  }

  companion object {
    private val INSTANCE = RdServerDirectConnectionsListener()
    @JvmStatic fun getInstance(): RdServerDirectConnectionsListener = INSTANCE
  }
}
