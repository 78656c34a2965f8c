/*
 * Publishes which document a given client is focused on to every remote client session when the
 * update runs. For each remote session it switches to that session's client context and writes
 * into each project session's active-clients map: an entry pointing at the document's synchronized
 * id, or removal of the entry when the document has none. A failure inside one session is logged
 * and the loop continues.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.editor.Document
import com.intellij.util.application
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.document.BackendDocumentHost

/**
 * Using clientId as the update identity lets a merging queue replace a pending focus update for
 * the same client.
 */
internal class BackendCWMUserFocusServerNotifyUpdate(
  private val clientId: ClientId,
  private val document: Document,
) : Update(clientId) {

  override fun run() {
    val service = application.service<ClientSessionsManager>().getSessions(ClientKind.REMOTE)
    for (session in service) {
      ClientId.withClientId(session.clientId) {
        syncActiveClients(session)
      }
    }
  }

  // Publishes the document this client is focused on (or its absence) to every project session of the remote client.
  private fun syncActiveClients(session: ClientSession) {
    val LOG = Logger.getInstance(ClientSessionsManager::class.java)
    runCatching {
      // A session that is not an app session makes this cast throw, which is caught and logged.
      val app = session as ClientAppSession
      for (projectSession in app.projectSessions) {
        val cwmActiveClientsModel = projectSession.protocolModel.cwmActiveClientsModel
        val activeClients = cwmActiveClientsModel.activeClients
        val documentId = BackendDocumentHost.getInstance(app).tryGetSynchronizer(document)?.documentId
        // Keyed by clientId.value, so each client keeps at most one entry and the latest focus
        // overwrites it.
        if (documentId != null) activeClients[clientId.value] = documentId else activeClients.remove(clientId.value)
      }
    }.getOrLogException(LOG)
  }
}
