// Stand-in of the host's STUN/TURN server list helpers: a server is "simple STUN" when its URI
// starts with stun:, TURN when it starts with turn: or turns:. The lobby model's server entries
// are read through their `uri` property (the model lives in the plug-in, not here).
package com.jetbrains.rd.platform.codeWithMe.network

import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl

object CwmStunUtil {
  @JvmStatic fun filterSimpleStunServers(servers: List<*>): List<StunTurnUrl> =
    servers.map { uriOf(it) }.filter { it.startsWith("stun:") }.map { StunTurnUrl(it) }

  @JvmStatic fun <T> filterTurnServers(servers: List<T>): List<T> =
    servers.filter { uriOf(it).let { uri -> uri.startsWith("turn:") || uri.startsWith("turns:") } }

  private fun uriOf(server: Any?): String = server!!.javaClass.getMethod("getUri").invoke(server).toString()
}
