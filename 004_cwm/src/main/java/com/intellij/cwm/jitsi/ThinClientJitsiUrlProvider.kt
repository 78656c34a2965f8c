/*
 * Supplies the Jitsi URL from the thin-client session settings singleton, and keeps one
 * process-wide nullable slot array that Java callers can read and replace through static
 * accessors.
 */
package com.intellij.cwm.jitsi

import com.intellij.cwm.frontend.telephony.JitsiUrlProvider
import com.intellij.cwm.guest.connection.jitsi.slots.JitsiSlot
import com.jetbrains.thinclient.session.ThinClientSessionSettings

class ThinClientJitsiUrlProvider : JitsiUrlProvider {
  /**
   * The settings value is returned as is, so a null URL passes straight through to the caller.
   */
  override fun getJitsiUrl(): String? = ThinClientSessionSettings.Companion.getInstance().getJitsiUrl()

  companion object {
    private var slotArray: Array<JitsiSlot?>? = null

    init {
      // An already present slot array is replaced by four empty slots
      if (getSlots() != null) {
        setSlots(arrayOfNulls(4))
      }
    }

    @JvmStatic
    fun setSlots(slots: Array<JitsiSlot?>?) {
      // Stores the caller's array reference itself, so later writes into that array show up
      // through getSlots.
      slotArray = slots
    }

    @JvmStatic
    fun getSlots(): Array<JitsiSlot?>? = slotArray
  }
}
