/*
 * Publishes which synchronized document a client is focused on to every remote session. For each
 * remote app session and each of its project sessions, it updates that client's entry in the
 * project's active-clients map, keyed by the client's id value.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.runAndLogException
import com.intellij.openapi.editor.Document
import com.intellij.util.application
import com.intellij.util.ui.update.Update
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.cwmActiveClientsModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.document.BackendDocumentHost

/**
 * The client id is also the Update identity, so a merging queue can collapse repeated focus
 * changes for one client.
 */
class BackendCWMUserFocusHostServerNotify(private val clientId: ClientId, private val document: Document) : Update(clientId) {
  override fun run() {
    application.service<ClientSessionsManager>().getSessions(ClientKind.REMOTE).forEach { session ->
      ClientId.withClientId(session.clientId) {
        // A failure in one session is logged and does not stop the loop over later sessions; a
        // failed cast below is handled the same way.
        logger<ClientSessionsManager>().runAndLogException {
          val appSession = session as ClientAppSession
          appSession.projectSessions.forEach { projectSession ->
            val activeClients = projectSession.protocolModel.cwmActiveClientsModel.activeClients
            // The synchronizer is looked up per app session, so the published document id is the
            // one known to that session.
            val synchronizer: PatchEngineDocumentSynchronizer? = BackendDocumentHost.getInstance(appSession).tryGetSynchronizer(document)
            // Publish the document this client is focused on, or drop the client when the document is not synchronized
            if (synchronizer != null) activeClients[clientId.value] = synchronizer.documentId
            else activeClients.remove(clientId.value)
          }
        }
      }
    }
  }
}
