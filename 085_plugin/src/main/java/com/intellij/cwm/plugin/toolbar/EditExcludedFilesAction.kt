/*
 * Edits the project's excluded files when invoked: a mutable copy of the current permission
 * model's excluded list goes to PermissionsFilesDialog. After the dialog closes, that same list
 * and the existing file, terminal, run and tool window access build a new model, which is applied
 * to the project. A registered action then runs with the stored event.
 */
package com.intellij.cwm.plugin.toolbar

import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.PermissionsFilesDialog
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import com.jetbrains.rdserver.permissions.PermissionModel

private class EditExcludedFilesAction(private val project: Project, private val event: AnActionEvent) : () -> Unit {
  override fun invoke() {
    val permissionManager = CwmSharedPermissionManager.getInstance(project)
    val existingPermissionModel = permissionManager.getProjectPermissionModel(project)

    val excludedFiles = existingPermissionModel.excludedFiles.toMutableList()
    PermissionsFilesDialog(project, excludedFiles).showAndGet()

    // Only the excluded files can differ from the old model; every access setting is carried over.
    val permissionModel = PermissionModel.create(excludedFiles, existingPermissionModel.fileAccess,
                                                 existingPermissionModel.terminalAccess,
                                                 existingPermissionModel.runAccess,
                                                 existingPermissionModel.toolWindowAccess)
    permissionManager.applyProjectPermissionModel(project, permissionModel)
    ActionManager.getInstance().getAction(actionId).actionPerformed(event)
  }

  companion object {
    private val actionId = ""
  }
}
