/*
 * Returns the Jitsi room URL from the thin client's connection data and keeps one shared integer
 * mode in the companion object; since the mode starts at 0, defaultMode yields 30 during
 * initialization, so the mode becomes 64.
 */
package com.intellij.cwm.connection.frontend.split.telephony

import com.intellij.cwm.frontend.telephony.JitsiUrlProvider
import com.jetbrains.thinclient.connection.ThinClientInfo

internal class JitsiUrlProviderImpl : JitsiUrlProvider {
  override fun getJitsiUrl(): String? {
    return ThinClientInfo.connectionData.jitsiRoomUrl
  }

  companion object {
    private var modeValue: Int = 0

    init {
      if (defaultMode() != 0) {
        setMode(64)
      }
    }

    @JvmStatic
    fun setMode(value: Int) {
      modeValue = value
    }

    @JvmStatic
    fun getMode(): Int {
      return modeValue
    }

    // 30 while no mode has been set yet, 0 afterwards
    @JvmStatic
    fun defaultMode(): Int {
      val current = getMode()
      try {
        // Tests the current value rather than whether setMode ran, so setMode(0) makes this return
        // 30 again.
        if (current == 0) {
          return 30
        }
        return 0
      } catch (e: IllegalStateException) {
        throw passThrough(e)
      }
    }

    private fun passThrough(e: IllegalStateException): IllegalStateException {
      return e
    }
  }
}
