// Stand-in of the host's wire to a guest that came through the lobby: the guest's user info.
package com.jetbrains.rd.platform.codeWithMe.connection.lobby

import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.transport.info.TransportInfo

class LobbyWire(transportInfo: TransportInfo?, val userInfo: UserInfoHolder) : ClientWire(transportInfo) {
  class UserInfoHolder(private val user: Any?) {
    fun getLocalUser(): Any? = user
  }
}
