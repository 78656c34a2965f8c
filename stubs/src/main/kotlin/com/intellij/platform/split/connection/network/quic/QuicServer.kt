// Stand-in of the IDE host's QUIC server, newer API: what it tells of an accepted connection.
package com.intellij.platform.split.connection.network.quic

import java.net.InetSocketAddress

class QuicServer private constructor() {
  data class AcceptData(val peer: InetSocketAddress)
}
