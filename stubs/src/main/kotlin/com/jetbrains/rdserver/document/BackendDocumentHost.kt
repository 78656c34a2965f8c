// Stand-in of the host's documents shared with one client (a service of each client application
// session): a document is synchronized once the client opens an editor for it.
package com.jetbrains.rdserver.document

import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.jetbrains.rd.ide.document.PatchEngineDocumentSynchronizer
import com.jetbrains.rd.ide.model.RdDocumentId
import java.util.concurrent.ConcurrentHashMap

@Service(Service.Level.APP)
class BackendDocumentHost(private val session: ClientAppSession) {
  private val synchronizers = ConcurrentHashMap<Document, PatchEngineDocumentSynchronizer>()

  fun tryGetSynchronizer(document: Document): PatchEngineDocumentSynchronizer? = synchronizers[document]

  fun bind(document: Document, file: VirtualFile): PatchEngineDocumentSynchronizer =
    synchronizers.getOrPut(document) { PatchEngineDocumentSynchronizer(document, RdDocumentId(file.path, file !is LightVirtualFile)) }

  companion object {
    @JvmStatic fun getInstance(session: ClientAppSession): BackendDocumentHost = session.getService(BackendDocumentHost::class.java)
  }
}
