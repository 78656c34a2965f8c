/*
 * Keeps one editor synchronizer per following user of a project. Each time the follow manager
 * records that one user follows another, a synchronizer is created, stored under the follower's id
 * and subscribed to editor events. All of this is undone when that following ends, and dump lists
 * the live synchronizers.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.fileEditor.FileEditorManagerListener
import com.intellij.openapi.fileEditor.FileOpenedSyncListener
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.platform.util.idea.LifetimedService
import java.util.concurrent.ConcurrentHashMap

/**
 * Editor following of a project: an [EditorFollowMeSynchronizer] for each follower while it follows,
 * listening to the editors of both users.
 */
class BackendFollowMeEditorsHost(private val project: Project) : LifetimedService() {
  private val synchronizers = ConcurrentHashMap<ClientId, EditorFollowMeSynchronizer>()

  init {
    FollowMeManager.getInstance(project).followers.view(serviceLifetime) { followingLifetime, who, whom ->
      val synchronizer = EditorFollowMeSynchronizer(followingLifetime, who, whom, project)
      synchronizers[who] = synchronizer
      // The entry is removed only if it is still this synchronizer, so a newer one for the same
      // follower is kept.
      followingLifetime.onTermination { synchronizers.remove(who, synchronizer) }
      // The connection is disposed with the following lifetime, which stops the synchronizer's
      // editor events.
      project.messageBus.connect(followingLifetime.createNestedDisposable()).apply {
        subscribe(FileEditorManagerListener.FILE_EDITOR_MANAGER, synchronizer)
        subscribe(FileOpenedSyncListener.TOPIC, synchronizer.getOpenedSyncListener())
      }
    }
  }

  fun dump(): String = buildString {
    appendLine("Following editors: ${synchronizers.size}")
    synchronizers.values.forEach { append(it.dump()) }
  }

  companion object {
    fun getInstance(project: Project): BackendFollowMeEditorsHost = project.service()
  }
}
