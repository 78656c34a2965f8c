// Stand-in of the host's TCP listener for guests that connect directly: a server socket on this
// machine (a wildcard address is bound on loopback only), closed when its lifetime ends. The
// stand-in host speaks no guest protocol on it: a guest of the stand-in host connects in-process
// (connect), to the connection manager listening on that port.
package com.jetbrains.rdserver.startup

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.protocol.SessionTokenProvider
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ConnectException
import java.net.ServerSocket
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ConcurrentHashMap

class RdServerDirectConnectionsListener private constructor() {
  private val managers = ConcurrentHashMap<Int, RdServerConnectionManager>()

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
    managers[socket.localPort] = connectionManager
    lifetime.onTermination {
      managers.remove(socket.localPort)
      socket.close()
    }
    Logger.getInstance(RdServerDirectConnectionsListener::class.java).info("Listening for guests on ${socket.localSocketAddress}")
    return socket to socket.localPort
  }

  /** A guest's client connects to [port] with its data and session token; the manager listening there decides. */
  fun connect(port: Int, clientData: SecureClientData, token: com.jetbrains.codeWithMe.lobby.SessionToken?): CompletableFuture<com.jetbrains.rdserver.connection.ClientAcceptState> =
    managers[port]?.connectGuest(clientData, token) ?: CompletableFuture.failedFuture(ConnectException("Nothing listens on port $port"))

  companion object {
    private val INSTANCE = RdServerDirectConnectionsListener()
    @JvmStatic fun getInstance(): RdServerDirectConnectionsListener = INSTANCE
  }
}
