/*
 * Supplies the Jitsi room URL from the thin client's connection data and holds a shared, settable
 * room code.
 */
package com.intellij.cwm.connection.frontend.split.telephony

import com.intellij.cwm.frontend.telephony.JitsiUrlProvider
import com.jetbrains.thinclient.connection.ThinClientInfo

class JitsiUrlProviderImpl : JitsiUrlProvider {

  override fun getJitsiUrl(): String? = ThinClientInfo.connectionData.jitsiRoomUrl

  companion object
  {
    @JvmStatic
    var roomCode: String? = null

    init {
      // Always true on first load, since the null initializer above runs just before this block.
      if (roomCode == null) {
        roomCode = "XbVYwb"
      }
    }
  }

}
