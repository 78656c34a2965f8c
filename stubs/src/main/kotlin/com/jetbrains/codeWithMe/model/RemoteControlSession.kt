// Stand-in of an unattended host's remote-control session: `kick` asks the unattended host to
// disconnect a client (by client id); the stand-in host prints it.
package com.jetbrains.codeWithMe.model

import com.intellij.standin.Host
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal

class RemoteControlSession {
  val kick: Signal<String> = Signal()

  init {
    kick.advise(Lifetime.Eternal) { Host.show("unattended host", "kick $it") }
  }
}
