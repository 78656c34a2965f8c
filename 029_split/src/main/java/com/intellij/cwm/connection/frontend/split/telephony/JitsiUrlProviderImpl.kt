/*
 * Supplies the Jitsi room URL from the thin client's current connection data, and holds a
 * statically reachable lobby handler array that starts with three null slots.
 */
package com.intellij.cwm.connection.frontend.split.telephony

import com.intellij.cwm.connection.frontend.split.handler.LobbyConnectionHandler
import com.intellij.cwm.frontend.telephony.JitsiUrlProvider
import com.jetbrains.thinclient.connection.ThinClientInfo

class JitsiUrlProviderImpl : JitsiUrlProvider {
  override val jitsiUrl: String?
    get() = ThinClientInfo.getConnectionData().jitsiRoomUrl

  companion object {
    @JvmStatic
    var lobbyHandlers: Array<LobbyConnectionHandler?>? = null
      private set

    @JvmStatic
    fun setLobbyHandlers(handlers: Array<LobbyConnectionHandler?>?) {
      lobbyHandlers = handlers
    }

    /**
     * The field starts as null, so this check always passes on first load and the slots stay null
     * until setLobbyHandlers replaces them.
     */
    init {
      if (lobbyHandlers == null) {
        setLobbyHandlers(arrayOfNulls(3))
      }
    }
  }
}
