/*
 * Mirrors quick-documentation popups from the current session onto every session that follows it.
 * Each request gets a fresh call id from idCounter. The current session and each follower are then
 * routed by session kind: a local session goes through the inherited popup logic, while a remote
 * one has BackendQuickDocHost fetch documentation, but only when its selected editor shows the
 * leader's document. currentSessionId remembers the id last shown locally so that link navigation
 * can reuse it for followers. Closing the local popup also closes every follower's session that
 * has the same call id.
 */
package com.intellij.cwm.plugin.following.quickDoc

import com.intellij.codeInsight.documentation.DocumentationComponent
import com.intellij.codeInsight.documentation.DocumentationManager
import com.intellij.codeInsight.lookup.LookupManager
import com.intellij.cwm.plugin.following.ClientFollowMeManager
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.ClientFileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.util.ActionCallback
import com.intellij.psi.PsiElement
import com.intellij.psi.PsiFile
import com.intellij.ui.popup.PopupUpdateProcessor
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.getTextControlId
import java.util.concurrent.CompletableFuture
import java.util.concurrent.atomic.AtomicInteger

class BackendDocumentationManager(project: Project) : DocumentationManager(project) {
  /**
   * Id of the request last shown in the local session; link navigation passes it to followers
   * instead of creating a new id.
   */
  private var currentSessionId = 0
  /**
   * incrementAndGet returns 1 on the first call, so call ids start at 1 and never repeat within
   * this manager.
   */
  private val idCounter = AtomicInteger(0)

  override fun doShowJavaDocInfo(
    elementFuture: CompletableFuture<out PsiElement?>,
    requestFocus: Boolean,
    updateProcessor: PopupUpdateProcessor,
    originalElement: PsiElement?,
    closeCallback: Runnable?,
    documentation: String?,
    useStoredPopupSize: Boolean,
    onAutoUpdate: Boolean,
  ) {
    // If the editor, the original element or its file is missing, nothing is shown, for followers
    // either.
    val editor = editor ?: return
    originalElement ?: return
    val psiFile = originalElement.containingFile ?: return
    val callId = idCounter.incrementAndGet()

    // Passed as the close callback of the local popup, so closing it also ends each follower's
    // session with this callId.
    val closeAllFollowers = Runnable {
      closeCallback?.run()
      forEachFollower { client ->
        closeDocInfo(client, callId)
      }
    }

    // The current session is handled first and is given the leader's own editor, since its
    // document is the reference.
    showDocInfo(
      elementFuture, requestFocus, updateProcessor, originalElement, documentation, useStoredPopupSize, onAutoUpdate,
      ClientSessionsUtil.getCurrentSession(project), editor, psiFile, callId, closeAllFollowers
    )

    forEachFollower { client ->
      val clientEditor = if (client.isLocal) null else findMatchingClientEditor(client, editor.document)
      showDocInfo(
        elementFuture, requestFocus, updateProcessor, originalElement, documentation, useStoredPopupSize, onAutoUpdate,
        client, clientEditor, psiFile, callId, closeAllFollowers
      )
    }
  }

  override fun cancelAndFetchDocInfoByLink(component: DocumentationComponent, provider: DocumentationCollector): ActionCallback {
    // If the link resolves to no element, followers are not updated, but the local fetch below
    // still runs.
    provider.getElement(false)?.let {
      forEachFollower { client ->
        showJavaDocInfoFor(client, it, currentSessionId)
      }
    }

    return super.cancelAndFetchDocInfoByLink(component, provider)
  }

  private fun showDocInfo(
    elementFuture: CompletableFuture<out PsiElement?>,
    requestFocus: Boolean,
    updateProcessor: PopupUpdateProcessor,
    originalElement: PsiElement?,
    documentation: String?,
    useStoredPopupSize: Boolean,
    onAutoUpdate: Boolean,
    session: ClientProjectSession,
    clientEditor: Editor?,
    psiFile: PsiFile,
    callId: Int,
    closeAllFollowers: Runnable,
  ) {
    if (session.isLocal) {
      // Recorded before showing so a later link click in this popup reaches followers under the
      // same id.
      currentSessionId = callId
      super.doShowJavaDocInfo(
        elementFuture,
        requestFocus,
        updateProcessor,
        originalElement,
        closeAllFollowers,
        documentation,
        useStoredPopupSize,
        onAutoUpdate
      )
      return
    }

    // A remote session with no matching editor gets nothing.
    clientEditor ?: return
    val quickDocService = BackendQuickDocHost.getInstance(session)
    quickDocService.fetchDocumentation(clientEditor, psiFile, callId)
  }

  fun closeDocInfo(session: ClientProjectSession, sessionId: Int) {
    if (session.isLocal) {
      // Locally only the visible hint is cancelled; sessionId is not used on this path.
      val hint = docInfoHint ?: return
      if (hint.isVisible) {
        hint.cancel()
      }

      return
    }
    val quickDocService = BackendQuickDocHost.getInstance(session)
    quickDocService.closeDocSession(sessionId)
  }

  // Returns the follower's selected editor only if it shows the same document as the leader's.
  private fun findMatchingClientEditor(session: ClientProjectSession, document: Document): Editor? {
    // A document without a synchronizer has no shared id to compare, so no follower editor can
    // match.
    val leaderDocumentId = BackendDocumentHost.getInstance(session.appSession).tryGetSynchronizer(document)?.documentId ?: return null
    // error(session) throws IllegalStateException when the session has no ClientFileEditorManager.
    val clientFileEditorManager = session.getService(ClientFileEditorManager::class.java) ?: error(session)
    val editor = clientFileEditorManager.selectedTextEditor ?: return null
    return editor.takeIf { editor.getTextControlId()?.documentId == leaderDocumentId }
  }

  private fun forEachFollower(task: (ClientProjectSession) -> Unit) {
    // Followers are looked up for the current session each time, so the set reflects who is
    // following right now.
    ClientFollowMeManager.getInstance(ClientSessionsUtil.getCurrentSession(project)).followerSessions.forEach { task(it) }
  }

  fun showJavaDocInfoFor(session: ClientProjectSession, targetElement: PsiElement, sessionId: Int) {
    if (session.isLocal) {
      currentSessionId = sessionId
      // Focus is requested only when no completion lookup is active, so an open lookup is not
      // disturbed.
      showJavaDocInfo(targetElement, null, LookupManager.getActiveLookup(editor) == null, null)
      return
    }

    val leaderEditor = editor ?: return
    val leaderDocument = leaderEditor.document ?: return
    val psiFile = targetElement.containingFile ?: return
    // The doc is fetched only when the follower is looking at the same document as the leader.
    val clientEditor = findMatchingClientEditor(session, leaderDocument) ?: return
    val quickDocService = BackendQuickDocHost.getInstance(session)
    quickDocService.fetchDocumentation(clientEditor, psiFile, targetElement, null, sessionId)
  }
}
