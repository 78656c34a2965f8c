/*
 * Lets the user edit the project's excluded files in a dialog and write them back. invoke reads
 * the current permission model, passes a mutable copy of its excluded files to
 * PermissionsFilesDialog, applies a rebuilt model, then forwards the original event to another
 * registered action.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.PermissionsFilesDialog
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.permissions.PermissionModel

private class CwmPermissionsFilesDialogAction(private val project: Project,
                                              private val event: AnActionEvent) : () -> Unit {
  override fun invoke() {
    val permissionsManager = CwmSharedPermissionManager.getInstance(project)
    val permissionModel: PermissionModel = permissionsManager.getProjectPermissionModel(project)
    // The dialog receives this same list instance, and the list is read back below, so any changes
    // made to it are what get applied.
    val fileList = permissionModel.excludedFiles.toMutableList()
    PermissionsFilesDialog(project, fileList).showAndGet()
    // Only the file list changes; the file, terminal, run and tool window access settings are
    // copied unchanged.
    permissionsManager.applyProjectPermissionModel(
      project,
      PermissionModel.create(
        fileList,
        permissionModel.fileAccess,
        permissionModel.terminalAccess,
        permissionModel.runAccess,
        permissionModel.toolWindowAccess
      )
    )
    ActionManager.getInstance().getAction(ACTION_ID).actionPerformed(event)
  }

  companion object {
    private const val ACTION_ID = ""
  }
}
