// Stand-in of the guest's control of an unattended host: with -Dstandin.guest.unattendedHost=true
// the guest has an active unattended-host session with a remote-control session.
package com.jetbrains.thinclient.unattendedHost

import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.UnattendedHostControlModel
import com.jetbrains.rd.util.reactive.Property

class ThinClientUnattendedHostControlHost {
  class UnattendedHostSession(val model: UnattendedHostControlModel?)

  val session: Property<UnattendedHostSession?> = Property(
    if (java.lang.Boolean.getBoolean("standin.guest.unattendedHost"))
      UnattendedHostSession(UnattendedHostControlModel(Property(RemoteControlSession())))
    else null)

  companion object {
    private val host by lazy { ThinClientUnattendedHostControlHost() }
    @JvmStatic fun getInstance(): ThinClientUnattendedHostControlHost = host
  }
}
