// Stand-in of the host's binding of clients' editors: a guest's editor gets a text control id and
// model (its document synchronized with the client), then BackendEditorHostListener is told.
package com.jetbrains.rdserver.editors

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.standin.Host
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rdserver.document.BackendDocumentHost
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

/**
 * Gives each bound editor a fresh id and model, mapped until its disposable ends, then publishes
 * editorBound; lookups give null when unbound.
 */
object BackendEditorHost {
  private val counter = AtomicInteger()
  private val ids = ConcurrentHashMap<Editor, TextControlId>()
  private val models = ConcurrentHashMap<TextControlId, TextControlModel>()

  fun bind(session: ClientProjectSession, editor: Editor, file: VirtualFile) {
    val synchronizer = BackendDocumentHost.getInstance(session.appSession).bind(editor.document, file)
    val id = TextControlId(synchronizer.documentId, session.clientId.value, counter.incrementAndGet())
    val model = TextControlModel(id)
    ids[editor] = id
    models[id] = model
    val lifetime = (editor as EditorImpl).disposable.createLifetime()
    lifetime.onTermination { ids.remove(editor); models.remove(id) }
    Host.application.messageBus.syncPublisher(BackendEditorHostListener.TOPIC)
      .editorBound(lifetime, session.appSession, session, id, model, editor)
  }

  fun textControlId(editor: Editor): TextControlId? = ids[editor]
  fun model(id: TextControlId): TextControlModel? = models[id]
}
