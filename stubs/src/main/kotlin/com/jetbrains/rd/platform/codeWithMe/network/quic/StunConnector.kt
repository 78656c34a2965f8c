// Stand-in of the host's STUN client. STUN servers are on other machines, which the stand-in host
// does not reach: no server answers, so the external address is unknown (null), as the code
// expects of unreachable servers.
package com.jetbrains.rd.platform.codeWithMe.network.quic

import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.rd.platform.codeWithMe.network.IDatagramSocketWrapper
import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

object StunConnector {
  @JvmStatic fun getStunnedAddress(lifetime: Lifetime, servers: List<StunTurnUrl>, socket: IDatagramSocketWrapper): InetSocketAddress? {
    if (servers.isNotEmpty()) Logger.getInstance(StunConnector::class.java).info("No answer from STUN servers $servers (not reached from the stand-in host)")
    return null
  }
}
