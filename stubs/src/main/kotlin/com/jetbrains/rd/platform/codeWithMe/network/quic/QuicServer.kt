// Stand-in of the host's QUIC server for peer-to-peer guests. The stand-in host has no QUIC stack:
// the server is registered on its socket for the lifetime and accepts no guest.
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.protocol.SessionTokenProvider
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rdserver.startup.RdServerConnectionManager

class QuicServer private constructor(val socket: IDatagramSocketWrapper) {
  companion object {
    @JvmStatic fun start(lifetime: Lifetime, socket: IDatagramSocketWrapper, connectionManager: RdServerConnectionManager,
                         sessionTokenProvider: SessionTokenProvider): QuicServer {
      Logger.getInstance(QuicServer::class.java).info("QUIC server on ${socket.localAddress} (stand-in: accepts no guest)")
      return QuicServer(socket)
    }
  }
}
