/*
 * Returns the Jitsi room URL from the thin client's connection data, and holds a static default
 * key that Java callers can read or replace.
 */
package com.intellij.cwm.connection.frontend.split.telephony

import com.intellij.cwm.frontend.telephony.JitsiUrlProvider
import com.jetbrains.thinclient.connection.ThinClientInfo

class JitsiUrlProviderImpl : JitsiUrlProvider {
  override fun getJitsiUrl(): String? = ThinClientInfo.connectionData.jitsiRoomUrl

  companion object {
    private var defaultKey: String? = null

    /**
     * Runs once when the companion object is first loaded, and only fills in the key if it is
     * still unset.
     */
    init {
      if (getDefaultKey() == null) {
        setDefaultKey("ns3JP")
      }
    }

    @JvmStatic
    fun setDefaultKey(s: String?) {
      defaultKey = s
    }

    @JvmStatic
    fun getDefaultKey(): String? {
      return defaultKey
    }
  }
}
