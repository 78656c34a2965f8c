/*
 * An IDE action that starts the license request through LicenseStampCheck, and is offered only
 * while CodeWithMeAvailabilityService reports availability.
 */
package com.intellij.cwm.connection.backend.license

import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.actions.CWMBaseAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

internal class OpenLicenseSettingsAction : AnAction(), CWMBaseAction, DumbAware {

    override fun update(e: AnActionEvent) {
        // Sets both enabled and visible, so the action is hidden, not just greyed out, when
        // unavailable.
        e.presentation.isEnabledAndVisible = CodeWithMeAvailabilityService.isAvailable()
    }

    override fun actionPerformed(e: AnActionEvent) {
        LicenseStampCheck.requestLicense(null)
    }

    /**
     * Runs update() on a background thread, so isAvailable() must be callable off the UI thread.
     */
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
