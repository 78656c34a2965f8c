// Stand-in of the host's UDP socket wrapper: a UDP socket on this machine's loopback address,
// closed when its lifetime ends.
package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress

class DatagramSocketWrapper(lifetime: Lifetime) : IDatagramSocketWrapper {
  val socket: DatagramSocket = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 0))

  init {
    lifetime.onTermination { socket.close() }
  }

  override val localAddress: InetSocketAddress get() = socket.localSocketAddress as InetSocketAddress
}
