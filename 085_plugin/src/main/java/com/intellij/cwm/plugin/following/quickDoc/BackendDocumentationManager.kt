/*
 * Mirrors a quick documentation popup shown in the current session to every session following it.
 * doShowJavaDocInfo takes a fresh id from a counter and shows the popup for the current session.
 * It then repeats the request for each follower: a local follower gets the base popup, and a
 * remote one gets documentation through BackendQuickDocHost, but only when its selected editor
 * shows the same document. Closing the popup runs a callback that closes every follower's copy
 * under that id. Link navigation reuses the id kept in currentSessionId, so followers track it as
 * well.
 */
package com.intellij.cwm.plugin.following.quickDoc

import com.intellij.codeInsight.documentation.DocumentationComponent
import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.ui.popup.PopupUpdateProcessor
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.getTextControlId

import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

class BackendDocumentationManager(project: Project) : DocumentationManager(project) {
  /**
   * Incremented once per doShowJavaDocInfo call, so ids start at 1 and each popup gets its own;
   * the close runnable captures the id of its popup.
   */
  private val idCounter = AtomicInteger()

  /**
   * Id of the popup last shown in a local session, and 0 until one is shown;
   * cancelAndFetchDocInfoByLink sends it to followers.
   */
  private var currentSessionId: Int = 0

  override fun doShowJavaDocInfo(
    elementFuture: CompletableFuture<out PsiElement>,
    requestFocus: Boolean,
    updateProcessor: PopupUpdateProcessor,
    originalElement: PsiElement?,
    closeCallback: Runnable?,
    documentation: String?,
    useStoredPopupSize: Boolean,
    onAutoUpdate: Boolean,
  ) {
    // Without an editor or a file for the original element, nothing is shown to anyone, followers
    // included.
    val editor: Editor = editor ?: return
    val sourceFile: PsiFile = originalElement?.containingFile ?: return
    val sessionId = idCounter.incrementAndGet()
    // Passed to the base popup as its close callback: it runs the caller's callback first, then
    // closes each follower's copy with this id. The follower list is read when it runs, not when
    // the popup opens.
    val closeAllFollowers = Runnable {
      if (closeCallback != null) closeCallback.run()
      forEachFollower { closeDocInfo(it, sessionId) }
    }

    show(
      elementFuture, requestFocus, updateProcessor, originalElement, documentation,
      useStoredPopupSize, onAutoUpdate,
      ClientSessionsUtil.getCurrentSession(project), editor, sourceFile, sessionId, closeAllFollowers,
    )
    forEachFollower { session: ClientProjectSession ->
      val followerEditor = if (session.isLocal) null else findMatchingClientEditor(session, editor.document)
      show(
        elementFuture, requestFocus, updateProcessor, originalElement, documentation,
        useStoredPopupSize, onAutoUpdate,
        session, followerEditor, sourceFile, sessionId, closeAllFollowers,
      )
    }
  }

  override fun cancelAndFetchDocInfoByLink(
    component: DocumentationComponent,
    provider: DocumentationManager.DocumentationCollector,
  ): ActionCallback {
    // When the collector yields no element, followers are not updated and only the base class
    // handles the link.
    val element = provider.getElement(false) ?: return super.cancelAndFetchDocInfoByLink(component, provider)
    // Followers get the linked element under the id of the popup currently open, which replaces
    // their content rather than opening a new session.
    forEachFollower { session: ClientProjectSession ->
      showJavaDocInfoFor(session, element, currentSessionId)
    }
    return super.cancelAndFetchDocInfoByLink(component, provider)
  }

  /**
   * Displays documentation on behalf of a single [session]: the local session gets the popup directly,
   * a remote session gets the documentation fetched via [BackendQuickDocHost] if it has a matching [clientEditor].
   */
  private fun show(
    elementFuture: CompletableFuture<out PsiElement>,
    requestFocus: Boolean,
    updateProcessor: PopupUpdateProcessor,
    originalElement: PsiElement?,
    documentation: String?,
    useStoredPopupSize: Boolean,
    onAutoUpdate: Boolean,
    session: ClientProjectSession,
    clientEditor: Editor?,
    psiFile: PsiFile,
    sessionId: Int,
    closeAllFollowers: Runnable,
  ) {
    if (session.isLocal) {
      // Remembered so that link navigation inside this popup reaches the followers under the same id.
      currentSessionId = sessionId
      super.doShowJavaDocInfo(
        elementFuture, requestFocus, updateProcessor, originalElement,
        closeAllFollowers,
        documentation, useStoredPopupSize, onAutoUpdate,
      )
    }
    else if (clientEditor != null) {
      val backendQuickDocHost = BackendQuickDocHost.getInstance(session)
      backendQuickDocHost.fetchDocumentation(clientEditor, psiFile, sessionId)
    }
  }

  fun closeDocInfo(session: ClientProjectSession, sessionId: Int) {
    if (session.isLocal) {
      // Only a visible hint is cancelled, so a repeated close is harmless.
      docInfoHint?.takeIf { it.isVisible }?.cancel()
    }
    else {
      BackendQuickDocHost
        .getInstance(session)
        .closeDocSession(sessionId)
    }
  }

  fun showJavaDocInfoFor(
    session: ClientProjectSession,
    targetElement: PsiElement,
    sessionId: Int,
  ) {
    if (session.isLocal) {
      currentSessionId = sessionId

      // True only when no completion lookup is active in the editor.
      val force = LookupManager.getActiveLookup(editor) == null
      showJavaDocInfo(targetElement, null, force, null)
      return
    }
    val editor = editor ?: return
    val document: Document = editor.document ?: return
    val file = targetElement.containingFile ?: return

    // Stops when the follower is not looking at the same document.
    val clientEditor: Editor = findMatchingClientEditor(session, document) ?: return
    BackendQuickDocHost
      .getInstance(session)
      .fetchDocumentation(clientEditor, file, targetElement, null, sessionId)
  }

  /**
   * The followers are those that ClientFollowMeManager reports for the current session, fetched
   * anew on each call.
   */
  private inline fun forEachFollower(task: (ClientProjectSession) -> Unit) {
    val currentSession = ClientSessionsUtil.getCurrentSession(project)
    val followMeManager = ClientFollowMeManager.getInstance(currentSession)
    val followerSessions = followMeManager.getFollowerSessions()
    var session: ClientProjectSession
    val iterator = followerSessions.iterator()
    while (iterator.hasNext()) {
      session = iterator.next()
      task(session)
    }
  }

  private fun findMatchingClientEditor(session: ClientProjectSession, document: Document): Editor? {
    val documentHost = BackendDocumentHost.getInstance(session.appSession)
    // Null when this document is not synchronized for that session or has no document id.
    val synchronizer = documentHost.tryGetSynchronizer(document) ?: return null
    val id = synchronizer.documentId ?: return null
    // Only the follower's selected text editor is checked, and it matches when its text control's
    // document id equals the synchronizer's id.
    return (session as ClientSession).service<ClientFileEditorManager>().selectedTextEditor?.let {
      val textControlId: TextControlId? = getTextControlId(it)
      if (id == textControlId?.documentId) it else null
    }
  }
}
