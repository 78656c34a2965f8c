package com.intellij.cwm.plugin.vcs

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.changes.LocalChangeList

/**
 * The change lists of the guests of a project: one per guest, named after the guest.
 */
@Service(Service.Level.PROJECT)
class BackendChangeListManager(private val project: Project) {
  /**
   * The change list of the client [clientId], made on first use; null for a client that has no
   * session (it has left).
   */
  fun createChangeListFor(clientId: ClientId): LocalChangeList? {
    val name = ClientSessionsManager.getAppSession(clientId)?.name ?: return null
    val manager = ChangeListManager.getInstance(project)
    return manager.findChangeList(name) ?: manager.addChangeList(name, null)
  }

  companion object {
    @JvmStatic
    fun getInstance(project: Project): BackendChangeListManager = project.service<BackendChangeListManager>()
  }
}
