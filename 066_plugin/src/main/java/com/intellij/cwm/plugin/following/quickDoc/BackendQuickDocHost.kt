package com.intellij.cwm.plugin.following.quickDoc

import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Editor
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.jetbrains.rd.ide.model.QuickDocModel
import com.jetbrains.rd.ide.model.quickDocModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.threading.coroutines.launch
import com.jetbrains.rdserver.core.protocolModel
import kotlinx.coroutines.CoroutineStart

/**
 * Quick documentation of one client's session: the documentation popups the host opens in the
 * client (by doc session id), written into the client's quick-doc model once bound.
 */
class BackendQuickDocHost(private val session: ClientProjectSession) : LifetimedService() {
  private var model: QuickDocModel? = null

  init {
    serviceLifetime.launch(start = CoroutineStart.UNDISPATCHED, action = BackendQuickDocHostBinder(this).bindBlock)
  }

  /** Binds to the client's quick-doc model. */
  fun bindWithModel() {
    model = session.protocolModel.quickDocModel
  }

  /** Shows in the client's [editor] the documentation of [file] (the element at the caret). */
  fun fetchDocumentation(editor: Editor, file: PsiFile, sessionId: Int) =
    fetchDocumentation(editor, file, file.findElementAt(editor.caretModel.offset) ?: file, null, sessionId)

  /** Shows in the client's [editor] the documentation of [element]. */
  fun fetchDocumentation(editor: Editor, file: PsiFile, element: PsiElement, link: String?, sessionId: Int) {
    val model = model ?: return LOG.warn("Quick doc host of ${session.name} is not bound")
    model.docs[sessionId] = DocumentationManager.generateDocumentation(element)
  }

  /** Closes the client's popup of this doc session. */
  fun closeDocSession(sessionId: Int) {
    model?.docs?.remove(sessionId)
  }

  companion object {
    private val LOG = logger<BackendQuickDocHost>()
    fun getInstance(session: ClientProjectSession): BackendQuickDocHost = session.getService(BackendQuickDocHost::class.java)
  }
}
