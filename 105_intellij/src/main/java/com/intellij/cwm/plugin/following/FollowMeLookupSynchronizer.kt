package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.fileEditor.FileEditorManager
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.getTextControlId

private val LOG = logger<FollowMeLookupSynchronizer>()

/** Returns all followers who don't do a full synchronization with their leader */
private fun ClientFollowMeManager.getFollowersExcludingFullSync(): List<ClientProjectSession> = followerSessions.filter { !isFullSyncWith(it) }

/** Returns true if there's a follower who does a full synchronization with their leader */
fun ClientFollowMeManager.isFullSyncWithAny(): Boolean = followerSessions.any { isFullSyncWith(it) }

/**
 * Returns the follower's editor for the specified [document] or null if the follower has none.
 *
 * For a local follower it's any shown editor of the [document] in the follower's project.
 * For a remote follower it's the selected text editor, if it shows the same document id as the [document].
 */
private fun tryGetFollowerEditor(follower: ClientProjectSession, document: Document): Editor? {
  if (follower.isLocal) {
    return EditorFactory.getInstance().editors(document, follower.project)
      .filter { it.component.rootPane != null }
      .findFirst().run { if (isPresent) get() else null }
  } else {
    // No editor is returned if the document is not synchronized to this follower.
    val documentId = BackendDocumentHost.getInstance(follower.appSession).tryGetSynchronizer(document)?.documentId ?: return null
    val selectedEditor = FileEditorManager.getInstance(follower.project).selectedTextEditor

    // Yields null when no editor is selected or it shows a different document.
    return selectedEditor.takeIf {
      documentId == it?.getTextControlId()?.documentId
    }
  }
}

/**
 * Invokes [action] for each [ClientProjectSession] with the current [ClientId] replaced by the session's one.
 */
private fun Collection<ClientProjectSession>.forEachUnderClientId(action: (ClientProjectSession) -> Unit) = forEach {
  // The action runs under the session's client id.
  ClientId.withClientId(it.clientId) {
    action(it)
  }
}
