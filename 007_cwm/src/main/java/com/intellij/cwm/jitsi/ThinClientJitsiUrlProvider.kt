/*
 * Reads the Jitsi URL fresh from the thin client configuration on each access, and keeps one
 * shared, mutable room id in the companion.
 */
package com.intellij.cwm.jitsi

import com.intellij.cwm.frontend.telephony.JitsiUrlProvider
import com.jetbrains.thinclient.config.ThinClientConfig

class ThinClientJitsiUrlProvider : JitsiUrlProvider {
    override val jitsiUrl: String?
        get() = ThinClientConfig.Companion.getInstance().getJitsiUrl()

    companion object {
        private var roomId: String? = null

        init {
            // Static init runs before any setter, so roomId is still null here and the default
            // always applies until setRoomId replaces it.
            if (getRoomId() == null) {
                setRoomId("f5GeFb")
            }
        }

        @JvmStatic
        fun setRoomId(value: String?) {
            roomId = value
        }

        @JvmStatic
        fun getRoomId(): String? {
            return roomId
        }
    }
}
