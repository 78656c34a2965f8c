/*
 * Mirrors a diff shown in one client's editor to the clients that follow that client. When the
 * selected file is a diff, it finds the client owning the new editor and visits every remote
 * session in that session's client context. Followers of the owner get the diff opened under their
 * own client id. The host gets it opened locally when it follows the owner. A failure in one
 * session is logged and the loop moves on.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.diff.editor.DiffVirtualFile
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.getOrLogException
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.fileEditor.FileEditorManagerEvent
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.OpenFileDescriptor
import com.intellij.openapi.project.Project
import com.jetbrains.rd.ide.model.diffViewer.diffViewersModel
import com.jetbrains.rdserver.core.protocolModel
import com.jetbrains.rdserver.fileEditors.BackendFileEditorHost
import com.jetbrains.rdserver.vcs.createDiffNavigatable

internal class FollowMeDiffFileEditorListener(private val project: Project): FileEditorManagerListener {
    override fun selectionChanged(event: FileEditorManagerEvent) {
        // Selections that are not diff files, including a null new file, are ignored.
        val diffFile = event.newFile as? DiffVirtualFile ?: return

        val diffEditor = event.newEditor!!

        val ownerClientId = BackendFileEditorHost.getClientId(diffEditor)

        fun openEditor(clientId: ClientId) {
            // Falls back to a plain file descriptor when no diff navigatable can be built.
            val navigatable = project.createDiffNavigatable(diffFile, diffEditor) ?: OpenFileDescriptor(project, diffFile)
            // Opening under the target client id makes the editor open for that client, with focus
            // requested.
            ClientId.withClientId(clientId) {
                FileEditorManager.getInstance(project).openFileEditor(navigatable, true)
            }
        }

        for (session in project.service<ClientSessionsManager>().getSessions(ClientKind.REMOTE)) {
            ClientId.withClientId(session.clientId) {
                // Wrapping each session keeps one failing session from stopping the rest.
                runCatching {
                    val model = session.protocolModel
                    val diffViewersModel = model.diffViewersModel
                    val clientId = session.clientId
                    // Guests following the editor's owner get the diff too; so does the host when it follows that client
                    val sourceIsOwnSession = ownerClientId == clientId
                    // If client B follows owner A, B's session opens the diff for B. A's own
                    // session is skipped so A does not reopen its own diff.
                    if (!sourceIsOwnSession && FollowMeManager.getInstance(project).isFollowing(clientId, ownerClientId)) {
                        openEditor(clientId)
                    }
                    // Only the owner's session can match here, so the host opens the diff at most
                    // once per event. This never happens when the owner is not a remote session.
                    if (ownerClientId == clientId && FollowMeManager.getInstance(project).isHostFollowingClient(clientId)) {
                        openEditor(ClientId.localId)
                    }
                }.getOrLogException(logger<ClientSessionsManager>())
            }
        }
    }
}
