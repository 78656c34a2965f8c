// Stand-in of the host's TURN client. TURN servers are on other machines, which the stand-in host
// does not reach: connecting fails with an I/O error, as the code expects of an unreachable server.
package com.jetbrains.rd.platform.codeWithMe.network.turn

import com.jetbrains.rd.util.lifetime.Lifetime
import java.io.IOException
import java.net.InetSocketAddress

class TurnClient private constructor(val url: String) {
  fun allocate(lifetime: Lifetime): InetSocketAddress? = null
  fun createPermission(peer: InetSocketAddress) {}

  companion object {
    @JvmStatic fun connect(lifetime: Lifetime, url: String, username: String, password: String): TurnClient =
      throw IOException("TURN server $url is not reached from the stand-in host")
  }
}
