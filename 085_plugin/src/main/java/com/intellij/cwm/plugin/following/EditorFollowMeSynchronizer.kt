/*
 * Mirrors one client's text editors into another client's session: when client `whom` (the leader)
 * selects or opens a text editor, the same file is opened for client `who` (the follower) and the
 * two editors are linked by an EditorToEditorSynchronizer. Construction links the editor the
 * leader already has selected, then selectionChanged and the listener from getOpenedSyncListener
 * drive later links. Links live in a map keyed by lead editor and drop out when this object's
 * lifetime or either editor is disposed. If the follower moves to a different file without full
 * sync, it is unregistered from FollowMeManager.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.ClientId.Companion.withClientId
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorImpl
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.fileEditor.FileEditor
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileOpenedSyncListener
import com.intellij.openapi.fileEditor.TextEditor
import com.intellij.openapi.fileEditor.ex.FileEditorWithProvider
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.vfs.VirtualFile
import com.intellij.testFramework.LightVirtualFile
import com.intellij.util.application
import com.jetbrains.rd.ide.document.isLocalFile
import com.jetbrains.rd.util.SwitchLogger
import com.jetbrains.rd.util.getLogger
import com.jetbrains.rd.util.info
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.intersect
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.EditorToEditorSynchronizer

internal class EditorFollowMeSynchronizer(
  private val lifetime: Lifetime,
  private val who: ClientId,
  private val whom: ClientId,
  private val project: Project,
) : FileEditorManagerListener {
  /**
   * Keyed by lead editor, so a lead editor that is already linked gets no second synchronizer.
   */
  private val synchronizedEditors = HashMap<Editor, EditorToEditorSynchronizer>()
  private val logger: SwitchLogger = getLogger("$who->$whom")
  private val openedSyncListener = object : FileOpenedSyncListener {
    override fun fileOpenedSync(source: FileEditorManager, file: VirtualFile, editorsWithProviders: List<FileEditorWithProvider>) {
      // Takes the editor showing the opened file itself; if none matches, the follower check below
      // compares against a null file.
      val fileEditorWithProvider = editorsWithProviders.firstOrNull { (fileEditor, _) -> fileEditor.file == file }

      if (followerBreaksFollowing(fileEditorWithProvider?.fileEditor)) {
        // If follower broke following, initial listener no longer need because FollowMeManager unregistered follower
        return
      }

      if (ClientId.current != whom) {
        // If current client not lead anymore, also initial listener no longer need
        return
      }

      val leadTextEditor = (fileEditorWithProvider?.fileEditor as? TextEditor)?.editor as? EditorImpl ?: return
      syncFollower(leadTextEditor)
    }
  }

  init {
    // Leader
    val leadEditor = withClientId(whom) {
      FileEditorManager.getInstance(project).selectedTextEditor as? EditorImpl
    }
    leadEditor?.let {
      syncFollower(leadEditor)
    }
  }

  fun getOpenedSyncListener(): FileOpenedSyncListener {
    return openedSyncListener
  }

  /**
   * Opens the lead editor's file for the follower and keeps both editors synchronized.
   */
  private fun syncFollower(leadEditor: EditorImpl) {
    val followerEditor = withClientId(who) {
      // This return leaves syncFollower itself, not just the block, so nothing is opened for the
      // follower.
      val leadFile = FileDocumentManager.getInstance().getFile(leadEditor.document) ?: return
      if (shouldIgnore(leadFile, leadEditor)) return

      // Runs under the follower's ClientId, so the file opens and takes focus in the follower's
      // editors.
      val fileEditors = FileEditorManager.getInstance(project).openFile(leadFile, true)
      val fileTextEditor = fileEditors.firstOrNull() as? TextEditor
      fileTextEditor?.editor as? EditorImpl
    }

    // Checked after the file is opened, so re-selecting a linked lead file still brings it to the
    // follower's front without adding a duplicate link.
    if (synchronizedEditors.containsKey(leadEditor)) return
    if (followerEditor == null) return
    val leadLifetime = lifetime.intersect(leadEditor.disposable.createLifetime())
    // The combined lifetime ends as soon as this object's lifetime, the lead editor or the
    // follower editor ends.
    val completeLifetime = leadLifetime.intersect(followerEditor.disposable.createLifetime())

    val synchronizer = EditorToEditorSynchronizer(leadEditor, followerEditor, completeLifetime)
    synchronizer.install()

    synchronizedEditors[leadEditor] = synchronizer
    // The entry is removed when the pair's lifetime ends, so a later selection of the same lead
    // editor can link again.
    completeLifetime.onTerminationIfAlive {
      synchronizedEditors.remove(leadEditor)
    }
  }

  private fun shouldIgnore(leadFile: VirtualFile, leadEditor: EditorImpl): Boolean {
    // In-memory files are never mirrored to the follower.
    if (leadFile is LightVirtualFile) {
      return true
    }

    // Under the local client every remaining file is mirrored.
    if (ClientId.isCurrentlyUnderLocalId) {
      return false
    }

    // For a remote session, a document with no synchronizer is mirrored, while one with a
    // synchronizer is skipped unless its id refers to a local file.
    val synchronizer = BackendDocumentHost.getInstance(ClientSessionsUtil.getCurrentSession(application))
                         .tryGetSynchronizer(leadEditor.document) ?: return false
    return !synchronizer.documentId.isLocalFile()
  }

  override fun selectionChanged(event: FileEditorManagerEvent) {
    val leadEditor = (event.newEditor as? TextEditor)?.editor as? EditorImpl ?: return

    // The follower check runs first because it must see the follower's own selection events, which
    // the leader check would discard.
    if (followerBreaksFollowing(event.newEditor)) return
    if (ClientId.current != whom) return

    syncFollower(leadEditor)
  }

  private fun followerBreaksFollowing(fileEditor: FileEditor?): Boolean {
    // Only the follower's own editor events can break following.
    if (ClientId.current != who) return false

    // With full sync the follower may browse freely without leaving.
    if (FollowMeManager.getInstance(project).isFullSyncBetween(who, whom)) return false

    val selectedFileEditor = withClientId(whom) {
      FileEditorManager.getInstance(project).getSelectedEditor()
    }

    // For example, the follower selecting the file the leader has open keeps following; two null
    // files also count as equal.
    if (selectedFileEditor?.file == fileEditor?.file) {
      // Follower stays focused on leader file, not interested in it
      return false
    }

    logger.info { "fileEditor: $fileEditor, editor: $selectedFileEditor" }
    logger.info { "$who->$whom" }
    FollowMeManager.getInstance(project).unregisterFollower(who)
    return true
  }

  /**
   * Builds a diagnostic text with both client ids, lifetime state and each active synchronizer's
   * own dump.
   */
  fun dump(): String {
    val builder = StringBuilder()
    builder.appendLine("EditorFollowMeSynchronizer dump:")
    builder.appendLine("  who: $who")
    builder.appendLine("  whom: $whom")
    builder.appendLine("  lifetime is alive: ${lifetime.isAlive}")
    builder.appendLine("  synchronized editors:")
    synchronizedEditors.values.forEach {
      builder.appendLine(it.dump())
    }
    return builder.toString()
  }
}
