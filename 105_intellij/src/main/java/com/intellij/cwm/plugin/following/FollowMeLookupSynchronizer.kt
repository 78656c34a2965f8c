/*
 * Mirrors code completion lookup windows from a lead to followers who are not in full sync.
 * Lookups start from two places. `FollowingListener` handles lookups shown on the backend as
 * `LookupImpl`. `EditorListener` handles lookup models that clients bind to editors. Both find
 * each follower's editor for the same document, create a follower wrapper under that follower's
 * `ClientId` through `createFollowerLookupWrapper`, and mirror it from a lead wrapper. The service
 * keeps each follower's following lifetime, so mirrored lookups hide when following ends, and it
 * hides active lookups when following starts or a user is removed. For full-sync followers, caret
 * or selection changes hide the lead's lookup instead.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeInsight.lookup.impl.LookupImpl
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientAppSession
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Document
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.EditorFactory
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.fileEditor.FileEditorManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createLifetime
import com.intellij.openapi.rd.defineNestedLifetime
import com.jetbrains.rd.ide.completion.DummyArranger
import com.jetbrains.rd.ide.completion.FollowerLookupImpl
import com.jetbrains.rd.ide.completion.LookupImplWrapper
import com.jetbrains.rd.ide.completion.LookupWrapper
import com.jetbrains.rd.ide.model.LookupModel
import com.jetbrains.rd.ide.model.TextControlId
import com.jetbrains.rd.ide.model.TextControlModel
import com.jetbrains.rd.ide.model.lookupModel
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.viewNotNull
import com.jetbrains.rdserver.completion.BackendLookupListener
import com.jetbrains.rdserver.completion.BackendLookupManagerImpl
import com.jetbrains.rdserver.completion.sendLookupCreateStep
import com.jetbrains.rdserver.document.BackendDocumentHost
import com.jetbrains.rdserver.editors.BackendEditorHostListener
import com.jetbrains.rdserver.editors.clientId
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
private fun ClientProjectSession.tryGetFollowerEditor(document: Document): Editor? {
  val follower = this
  if (follower.isLocal) {
    // Only editors whose component is attached to a root pane count, and the first such editor is
    // returned.
    return EditorFactory.getInstance().editors(document, follower.project)
      .filter { it.component.rootPane != null }
      .findFirst().run { if (isPresent) get() else null }
  } else {
    // Returns null when the follower's app session has no synchronizer for this document.
    val documentId = BackendDocumentHost.getInstance(follower.appSession).tryGetSynchronizer(document)?.documentId ?: return null
    val selectedEditor = FileEditorManager.getInstance(follower.project).selectedTextEditor

    // `takeIf` yields null when there is no selected editor or when it shows a different document
    // id.
    return selectedEditor.takeIf {
      documentId == it?.getTextControlId()?.documentId
    }
  }
}

/**
 * Invokes [action] for each [ClientProjectSession] with the current [ClientId] replaced by the session's one.
 */
private fun Collection<ClientProjectSession>.forEachUnderClientId(action: (ClientProjectSession) -> Unit) = forEach {
  // Running under the session's id makes per-client lookups such as
  // `BackendLookupManagerImpl.getInstance` and `ClientId.current` in `createFollowerLookupWrapper`
  // resolve to that follower.
  ClientId.withClientId(it.clientId) {
    action(it)
  }
}

/**
 * Synchronize code completion lookup window to followers.
 */
class FollowMeLookupSynchronizer(private val project: Project) : LifetimedService() {
    /**
     * Maps a follower's id to the lifetime of its current follow relation. It is written when
     * following starts and removed when the user leaves `users`, and it is read by
     * `createFollowerLookupWrapper` through `ClientId.current`.
     */
    private val follower2Lifetimes: MutableMap<ClientId, Lifetime> = mutableMapOf()
    init {
        val serviceLifetime = createLifetime()
        val followMeManager = FollowMeManager.getInstance(project)
        followMeManager.followers.view(serviceLifetime) { followingLifetime, followerId, _ ->
            follower2Lifetimes[followerId] = followingLifetime
            ClientId.withClientId(followerId) {
                // Closes any lookup the follower already had open when it starts following.
                BackendLookupManagerImpl.getInstance(project).hideActiveLookup()
            }
        }

        followMeManager.users.change.advise(serviceLifetime) {
            // Only removals matter; additions and updates to `users` are ignored.
            if (it is IViewableMap.Event.Remove) {
                follower2Lifetimes.remove(it.key)
                ClientId.withClientId(it.key) {
                    BackendLookupManagerImpl.getInstance(project).hideActiveLookup()
                }
            }
        }
    }

    internal fun createFollowerLookupWrapper(editor: Editor, ownerId: ClientId?, lookupLifetime: Lifetime): LookupWrapper? {
        return doCreateFollowerLookupWrapper(editor, ownerId, lookupLifetime)?.also { followerWrapper ->
            follower2Lifetimes[ClientId.current]?.onTermination { followerWrapper.hide() }
        }
    }

    private fun doCreateFollowerLookupWrapper(editor: Editor, ownerId: ClientId?, lookupLifetime: Lifetime): LookupWrapper? {
        LOG.trace { "doCreateFollowerLookupWrapper called: ClientId.isCurrentlyUnderLocalId=${ClientId.isCurrentlyUnderLocalId}, ownerId=$ownerId" }
        // The branch is chosen by the current client id, which `forEachUnderClientId` sets to the
        // follower.
        return if (ClientId.isCurrentlyUnderLocalId) {
            // local follower: a follower lookup with a dummy arranger, not synchronized
            LookupImplWrapper(FollowerLookupImpl(project, editor, DummyArranger()), shouldSynchronize = false)
        }
        else {
            // Returns null when the editor has no text control id or the manager has no model for
            // it, so no remote lookup is created.
            val editorId = editor.getTextControlId() ?: return null
            val manager = BackendLookupManagerImpl.getInstance(project)
            val textControlModel = manager.tryGetTextControlModel(editorId) ?: return null
            val lookupModel: LookupModel = textControlModel.lookupModel

            // The custom lookup model is tagged with the owner id, and the wrapper is created over
            // it and the editor's `customLookup` property.
            val customLookup = BackendLookupManagerImpl.createCustomLookupModel(ownerId)
            val customLookupModels = lookupModel.customLookup
            return manager.createLookupModelWrapper(customLookup, customLookupModels, lookupLifetime).also {
                LOG.trace { "doCreateFollowerLookupWrapper: call textControlModel.lookupModel.customLookup.set(...). id=${customLookup.id})" }
                // The model is published into the editor's lookup model, and then a create step is
                // sent for its id.
                customLookupModels.set(customLookup)

                sendLookupCreateStep(editor, customLookup.id)
            }
        }
    }

    class FollowingListener : BackendLookupListener {
        override fun lookupShown(lookup: LookupImpl) {
            val ownerId = lookup.editor.clientId
            // An owner without a project session produces no mirroring and no full-sync hooks.
            val ownerSession = ClientSessionsManager.getProjectSession(lookup.project, ownerId) ?: return
            val ownerManager = ClientFollowMeManager.getInstance(ownerSession)
            if (ownerManager.isFullSyncWithAny()) {
                // in full sync, caret or selection changes may hide the lookup
                lookup.topLevelEditor.caretModel.addCaretListener(object : CaretListener {
                    override fun caretPositionChanged(event: CaretEvent) {
                        hideLookupIfNeeded(ownerManager, lookup, ownerId)
                    }
                    override fun caretAdded(event: CaretEvent) {
                        hideLookupIfNeeded(ownerManager, lookup, ownerId)
                    }
                    override fun caretRemoved(event: CaretEvent) {
                        hideLookupIfNeeded(ownerManager, lookup, ownerId)
                    }
                }, lookup)
                lookup.topLevelEditor.selectionModel.addSelectionListener(object : SelectionListener {
                    override fun selectionChanged(e: SelectionEvent) {
                        hideLookupIfNeeded(ownerManager, lookup, ownerId)
                    }
                }, lookup)
            }

            // Only followers outside full sync get a mirrored lookup.
            val followers = ownerManager.getFollowersExcludingFullSync()
            if (followers.isEmpty()) return

            // The lifetime is nested in the lookup, so every follower wrapper built from it ends
            // when the lead's lookup is disposed.
            val lookupLifetime = lookup.defineNestedLifetime()
            // The lead wrapper is created with synchronization on, while the local follower
            // wrappers are created with it off.
            val leadWrapper = LookupImplWrapper(lookup, true)

            val service = lookup.project.service<FollowMeLookupSynchronizer>()
            followers.forEachUnderClientId { followerSession ->
                val editor = followerSession.tryGetFollowerEditor(lookup.editor.document) ?: return@forEachUnderClientId
                service.createFollowerLookupWrapper(editor, ownerId, lookupLifetime)?.mirrorFrom(leadWrapper)
            }
        }

        // Hides the lookup under the owner's client id when the current session is in full sync with the owner
        private fun hideLookupIfNeeded(
            ownerManager: ClientFollowMeManager,
            lookup: LookupImpl,
            ownerId: ClientId?
        ) {
            when {
                // The check uses the session current when the caret or selection event fires, and
                // the hide runs under the owner's id because the lookup belongs to the owner.
                ownerManager.isFullSyncWith(ClientSessionsUtil.getCurrentSession(lookup.project)) -> {
                    ClientId.withClientId(ownerId) {
                        lookup.hide()
                    }
                }
            }
        }

    }

    class EditorListener : BackendEditorHostListener {
        override fun editorBound(
            lifetime: Lifetime,
            appSession: ClientAppSession,
            projectSession: ClientProjectSession?,
            textControlId: TextControlId,
            editorModel: TextControlModel,
            editor: Editor
        ) {
            // Editors bound without a project session have no follow manager and are ignored.
            if (projectSession == null) return
            // Runs for each non-null client lookup model, and `lookupModelLifetime` ends when the
            // model is replaced or cleared, which also ends every follower wrapper built from it.
            editorModel.lookupModel.clientLookup.viewNotNull(lifetime) { lookupModelLifetime, clientLookupModel ->
                val followers = ClientFollowMeManager.getInstance(projectSession).getFollowersExcludingFullSync()
                if (followers.isEmpty()) return@viewNotNull
                val project = projectSession.project
                val manager = BackendLookupManagerImpl.getInstance(project)
                val leadWrapper = manager.createLookupModelWrapper(clientLookupModel, editorModel.lookupModel.customLookup, lookupModelLifetime)
                val synchronizer = project.service<FollowMeLookupSynchronizer>()
                followers.forEachUnderClientId {
                    val followerEditor = it.tryGetFollowerEditor(editor.document) ?: return@forEachUnderClientId
                    // The owner of the mirrored lookup is the client whose editor was bound.
                    synchronizer.createFollowerLookupWrapper(followerEditor, appSession.clientId, lookupModelLifetime)?.mirrorFrom(leadWrapper)
                }
            }
        }
    }
}
