package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.util.application
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.getProtocolModel

// Removes the client from the active clients of every project session of all remote app sessions
class ClientRemovalUpdate(private val currentClientId: ClientId) : Update(currentClientId) {
  override fun run() {
    ClientSessionsUtil.forEachSession(application, ClientKind.REMOTE) { appSession ->
      appSession.projectSessions.forEach { projectSession ->
        projectSession.getProtocolModel().cwmActiveClientsModel.activeClients.remove(currentClientId.value)
      }
    }
  }
}
