/*
 * Offers three permission presets as radio buttons, each followed by its description. A button
 * starts selected only when its preset equals the project's current model. With a custom model,
 * none is selected. If none is chosen on OK, nothing is applied.
 */
package com.intellij.cwm.plugin.permissions

import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.DialogWrapper
import com.intellij.ui.dsl.builder.panel
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import com.intellij.util.ui.UIUtil
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rdserver.permissions.PermissionModel
import javax.swing.ButtonGroup
import javax.swing.JComponent
import javax.swing.JRadioButton

/**
 * Asks which permissions the guests get; OK applies the chosen preset to the project. Shown before
 * a session starts ([startingSession]) or to change them later. A custom model stays as it is
 * unless a preset is chosen.
 */
class PermissionsDialog(private val project: Project, startingSession: Boolean) : DialogWrapper(project) {
  private val permissionManager = CwmSharedPermissionManager.getInstance(project)
  private val presets = listOf(PermissionsMode.Readonly to PermissionModel.READONLY,
                               PermissionsMode.EditFiles to PermissionModel.EDIT_FILES,
                               PermissionsMode.FullAccess to PermissionModel.FULL_ACCESS)
  private val current = permissionManager.getProjectPermissionModel(project)
  /**
   * Index-aligned with presets; createCenterPanel and doOKAction both rely on this shared order.
   */
  private val buttons = presets.map { (mode, model) -> JRadioButton(mode.title, model == current) }

  init {
    title = "Guest Permissions"
    if (startingSession) setOKButtonText("Start Session")
    // The group makes the selection exclusive; it does not add the buttons to the layout.
    ButtonGroup().also { group -> buttons.forEach { group.add(it) } }
    init()
  }

  override fun createCenterPanel(): JComponent = panel {
    presets.forEachIndexed { i, (mode, _) ->
      row { cell(buttons[i]) }
      row {
        // Description text wraps at 50 columns, drawn in the info colour and indented 24 so it
        // sits under its button.
        text(mode.description, 50).applyToComponent { foreground = UIUtil.getLabelInfoForeground() }
          .customize(UnscaledGaps(left = 24, bottom = 6))
      }
    }
  }

  override fun doOKAction() {
    val chosen = buttons.indexOfFirst { it.isSelected }
    // indexOfFirst gives -1 when nothing is selected, and the current model then stays as it is.
    if (chosen >= 0) permissionManager.applyProjectPermissionModel(project, presets[chosen].second)
    super.doOKAction()
  }
}
