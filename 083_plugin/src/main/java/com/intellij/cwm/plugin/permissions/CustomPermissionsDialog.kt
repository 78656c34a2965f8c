/*
 * Edits the four access levels of the guest permission model, one combo box each, filled from
 * startModel. On OK, doOKAction casts each selection to Access and builds a new model with
 * PermissionModel.create, carrying startModel's excluded files over unchanged. It applies that
 * model through CwmSharedPermissionManager, which notifies its listeners, and then closes the
 * dialog. Cancel applies nothing.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.ComboBox
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.panel
import com.jetbrains.rdserver.permissions.PermissionModel
import com.jetbrains.rdserver.permissions.PermissionModel.Access
import javax.swing.JComponent

/**
 * Sets each permission of the guests on its own. Starts from [initialModel], or from the project's
 * model when null; OK applies the result to the project, hidden files kept.
 */
class CustomPermissionsDialog(private val project: Project, initialModel: PermissionModel?) : DialogWrapper(project) {
  private val permissionManager = CwmSharedPermissionManager.getInstance(project)
  /**
   * Fixed when the dialog is built, so project model changes made while it is open are overwritten
   * on OK.
   */
  private val startModel = initialModel ?: permissionManager.getProjectPermissionModel(project)
  private val fileAccess = ComboBox(Access.entries.toTypedArray()).apply { selectedItem = startModel.fileAccess }
  private val terminalAccess = ComboBox(Access.entries.toTypedArray()).apply { selectedItem = startModel.terminalAccess }
  private val runAccess = ComboBox(Access.entries.toTypedArray()).apply { selectedItem = startModel.runAccess }
  private val toolWindowAccess = ComboBox(Access.entries.toTypedArray()).apply { selectedItem = startModel.toolWindowAccess }

  init {
    title = "Custom Guest Permissions"
    // The combo fields are initialised before this block runs, so createCenterPanel, called from
    // init(), finds them ready.
    init()
  }

  override fun createCenterPanel(): JComponent = panel {
    row("Files:") { cell(fileAccess) }
    row("Terminal:") { cell(terminalAccess) }
    row("Run and debug:") { cell(runAccess) }
    row("Tool windows:") { cell(toolWindowAccess) }
  }

  override fun doOKAction() {
    permissionManager.applyProjectPermissionModel(project, PermissionModel.create(
      startModel.excludedFiles,
      fileAccess.selectedItem as Access, terminalAccess.selectedItem as Access,
      runAccess.selectedItem as Access, toolWindowAccess.selectedItem as Access
    ))
    super.doOKAction()
  }
}
