// Stand-in of the host's per-client focus (a service of each client project session): where the
// client's user is focused (set by the client; here by tests), and the jump a client is asked to do.
package com.jetbrains.rdserver.ui

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.standin.Host
import com.jetbrains.codeWithMe.model.RdFocusLocation
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation

@Service(Service.Level.PROJECT)
class BackendUserFocusHost(private val session: ClientProjectSession) {
  @Volatile var focus: RdFocusLocation? = null

  fun jumpTo(location: RdToolWindowFocusLocation) {
    Host.show("jump", "${session.name} jumps to tool window ${location.toolWindowId}")
  }

  companion object {
    @JvmStatic fun getInstance(session: ClientProjectSession): BackendUserFocusHost = session.getService(BackendUserFocusHost::class.java)
    @JvmStatic fun getCurrentFocus(session: ClientProjectSession): RdFocusLocation? = getInstance(session).focus
  }
}
