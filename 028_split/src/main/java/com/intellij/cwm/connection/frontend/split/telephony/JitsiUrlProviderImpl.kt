/*
 * Answers Jitsi URL requests by reading the room URL from the thin client's connection data, and
 * keeps a static, settable key that the companion initializer fills in.
 */
package com.intellij.cwm.connection.frontend.split.telephony

import com.intellij.cwm.frontend.telephony.JitsiUrlProvider
import com.jetbrains.thinclient.connection.ThinClientInfo

@Suppress("PropertyName")
class JitsiUrlProviderImpl : JitsiUrlProvider
{
  override fun getJitsiUrl(): String? {
    return ThinClientInfo.connectionData.jitsiRoomUrl
  }

  companion object
  {
    // JvmStatic makes Java see this key's getter and setter as static methods on the class.
    @JvmStatic
    var key: String? = null;

    init
    {
      if (key == null)
      {
        key = "XBHRSc"
      }
    }

  }
}
