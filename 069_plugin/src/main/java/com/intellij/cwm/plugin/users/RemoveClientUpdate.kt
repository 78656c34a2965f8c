/*
 * Drops a departed client from the active-clients list that every remote client sees. When a queue
 * runs this update, it walks each remote application session and each of its project sessions,
 * removing the client's id from that session's protocol model.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.getApplication
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel

/**
 * The client id doubles as the update's identity, so queued removals for the same client can merge
 * into one.
 */
internal class RemoveClientUpdate(private val currentClientId: ClientId) :
  Update(currentClientId) {
  override fun run() {
    // Only remote sessions are visited, since the active-clients model is read through their
    // protocol models.
    ClientSessionsUtil.forEachSession(getApplication(), ClientKind.REMOTE) { appSession: ClientAppSession ->
      for (session: ClientProjectSession in appSession.projectSessions) session.protocolModel.cwmActiveClientsModel.activeClients.remove(currentClientId.value)
    }
  }
}
