/*
 * An action that shows itself only while CodeWithMeAvailabilityService.isAvailable() is true and,
 * when invoked, calls LicenseChecker.showMessageLater with null.
 */
package com.intellij.cwm.plugin.availability

import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.actions.CWMBaseAction
import com.intellij.cwm.plugin.license.LicenseChecker
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

class CwmAvailabilityAction : AnAction(), CWMBaseAction, DumbAware {
  override fun update(e: AnActionEvent) {
    // Setting both flags from one check hides the action when unavailable, instead of greying it
    // out.
    e.presentation.isEnabledAndVisible = CodeWithMeAvailabilityService.isAvailable()
  }

  override fun actionPerformed(e: AnActionEvent) {
    LicenseChecker.showMessageLater(null)
  }

  /**
   * BGT makes the platform run update, and so isAvailable(), on a background thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT
}
