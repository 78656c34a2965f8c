/*
 * Queued update that, when run, removes one client's id value from the active-clients list of each
 * project session's protocol model across all remote application sessions.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.application
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.getProtocolModel

/**
 * The client id is also passed as the Update identity, so a merging queue collapses repeated
 * removals for the same client into one run.
 */
internal class BackendCWMUserFocusHostListenerSessionCreatedFileClosed1(private val currentClientId: ClientId) : Update(currentClientId) {
  /**
   * Only sessions of REMOTE kind are visited.
   */
  override fun run() {
    // Drop the closing client from the active clients of every remote project session
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) { appSession: ClientAppSession ->
      appSession.projectSessions.forEach { projectSession ->
        projectSession.getProtocolModel().cwmActiveClientsModel.activeClients.remove(currentClientId.value)
      }
    }
  }
}
