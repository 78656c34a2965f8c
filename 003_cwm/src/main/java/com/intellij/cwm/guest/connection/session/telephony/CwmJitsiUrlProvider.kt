/*
 * Supplies the Jitsi URL by reading it from the thin-client settings instance on every call; null
 * passes through unchanged.
 */
package com.intellij.cwm.guest.connection.session.telephony

import com.intellij.cwm.frontend.telephony.JitsiUrlProvider
import com.jetbrains.thinclient.settings.ThinClientSettings

class CwmJitsiUrlProvider : JitsiUrlProvider {
  override fun getJitsiUrl(): String? {
    return ThinClientSettings.Companion.getInstance().getJitsiUrl()
  }
}
