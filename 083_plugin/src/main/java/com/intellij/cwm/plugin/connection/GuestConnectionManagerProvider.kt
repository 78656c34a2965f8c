/*
 * Gives a guest project session its connection manager by looking it up, on every read, in the
 * project's CwmProjectSessionService. The value therefore follows whatever that service holds at
 * the time.
 */
package com.intellij.cwm.plugin.connection

import com.intellij.cwm.plugin.startup.CwmProjectSessionService
import com.intellij.openapi.client.ClientProjectSession
import com.jetbrains.rdserver.startup.ConnectionManagerProvider
import com.jetbrains.rdserver.startup.RdServerConnectionManager

class GuestConnectionManagerProvider(private val session: ClientProjectSession) : ConnectionManagerProvider(session) {

  override val connectionManager: RdServerConnectionManager
    get() = CwmProjectSessionService.getInstance(session.project).connectionManager
}
