// Stand-in of the host's usage statistics of sessions: the events it would log are printed.
package com.jetbrains.rd.platform.codeWithMe.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.standin.Host
import com.jetbrains.rd.platform.codeWithMe.connection.transport.TransportType

object CodeWithMeLifecycleUsagesCollector {
  object CodeWithMeLifecycleLogger {
    fun onCwmGuestConnected(sessionId: String, clientId: ClientId, usersCount: Int, permissions: Any, transport: TransportType, unattended: Boolean) =
      Host.show("statistics", "guest connected: $sessionId $clientId users=$usersCount $permissions $transport unattended=$unattended")

    fun onCwmGuestDisconnected(sessionId: String, clientId: ClientId, guests: Int, minutes: Int) =
      Host.show("statistics", "guest disconnected: $sessionId $clientId guests=$guests minutes=$minutes")
  }
}
