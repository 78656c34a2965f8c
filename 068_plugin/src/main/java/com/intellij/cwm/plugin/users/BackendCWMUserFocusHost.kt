/*
 * Feeds two kinds of event into a queue that merges updates arriving within 100 ms: focus changes
 * in the project's text editors and ends of client sessions. It also answers which editor and tool
 * window the host's lead has. The lead is read fresh from FollowMeManager on each call as the
 * client the host's local client follows. Both subscriptions and the queue are disposed with this
 * object.
 */
package com.intellij.cwm.plugin.users

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.users.CWMUserFocusHost
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.openapi.Disposable
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionListener
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.util.application
import com.intellij.util.ui.update.MergingUpdateQueue
import com.jetbrains.codeWithMe.model.RdToolWindowFocusLocation
import com.jetbrains.rdserver.ui.BackendUserFocusHost

/**
 * The host's user focus: tells the clients which document each user is in (and drops a user who
 * left), and where the user the host follows is.
 */
class BackendCWMUserFocusHost(private val project: Project) : CWMUserFocusHost(), Disposable {
  /**
   * Merge window of 100 ms, active at once, no component, and this object as parent disposable.
   */
  private val queue = MergingUpdateQueue("CWMUserFocusHost", 100, true, null, this)

  init {
    project.messageBus.connect(this).subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, object : FileEditorManagerListener {
      override fun selectionChanged(event: FileEditorManagerEvent) {
        // Only text editors have a document; other editors, or no new editor, are ignored.
        val document = (event.newEditor as? TextEditor)?.editor?.document ?: return
        // ClientId.current is captured when the event arrives, because the queued update runs
        // later.
        queue.queue(BackendCWMUserFocusHostServerNotify(ClientId.current, document))
      }
    })
    application.messageBus.connect(this).subscribe(ClientSessionListener.TOPIC, object : ClientSessionListener {
      override fun projectSessionStarted(session: ClientProjectSession) {
        // The listener is application-wide, so sessions of other projects are skipped.
        if (session.project != project) return
        // The removal is queued when the session's lifetime terminates.
        session.createLifetime().onTermination { queue.queue(RemoveClientUpdate(session.clientId)) }
      }
    })
  }

  /**
   * followers maps a follower to the client it follows, so this is the client the host follows, or
   * null.
   */
  private val leadId: ClientId? get() = FollowMeManager.getInstance(project).followers[ClientId.localId]

  override fun isLeadEditor(editor: Editor): Boolean {
    val leadId = leadId ?: return false
    // selectedTextEditor depends on the current client, so it is read under the lead's client id.
    // Editors match by document, so the same file open in another editor counts.
    val leadEditor = ClientId.withClientId(leadId) { FileEditorManager.getInstance(project).selectedTextEditor }
    return leadEditor != null && leadEditor.document == editor.document
  }

  override val leadActiveToolWindowId: String?
    get() {
      // Null when nobody is followed, when the lead has no session in this project, or when the
      // lead's focus is not a tool window.
      val leadSession = ClientSessionsManager.getProjectSession(project, leadId ?: return null) ?: return null
      return (BackendUserFocusHost.getCurrentFocus(leadSession) as? RdToolWindowFocusLocation)?.toolWindowId
    }

  /**
   * Nothing to release by hand; the queue and the subscriptions are children of this object.
   */
  override fun dispose() {}
}
