package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.Signal
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.permissions.SharedPermissionManagerListener

/**
 * The permissions that the guests of a project get. The start-session popup and the permission
 * dialogs set the project's model; every change is told to the listeners.
 */
@Service(Service.Level.PROJECT)
class CwmSharedPermissionManager(private val project: Project) {
  private val changed = Signal<Unit>()

  // Guests see, but do not change, until the host grants more.
  @Volatile
  private var projectModel: PermissionModel = PermissionModel.READONLY

  fun addListener(lifetime: Lifetime, listener: SharedPermissionManagerListener) {
    changed.advise(lifetime) { listener.permissionsChanged() }
  }

  fun getProjectPermissionModel(project: Project): PermissionModel = projectModel

  /** A guest of the project has the project's permissions. */
  fun getClientPermissionModel(session: ClientProjectSession): PermissionModel = projectModel

  fun applyProjectPermissionModel(project: Project, model: PermissionModel) {
    projectModel = model
    LOG.info("Guest permissions of ${project.name}: $model")
    changed.fire(Unit)
  }

  companion object {
    private val LOG = logger<CwmSharedPermissionManager>()

    fun getInstance(project: Project): CwmSharedPermissionManager = project.service()
  }
}
