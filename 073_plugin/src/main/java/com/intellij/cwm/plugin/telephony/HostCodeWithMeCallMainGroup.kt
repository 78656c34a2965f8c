/*
 * Defines an action group whose visibility depends on the UI style and on whether
 * BackendTelephonyManager reports state flags, with updates run on a background thread.
 */
package com.intellij.cwm.plugin.telephony

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.ui.ExperimentalUI

internal class HostCodeWithMeCallMainGroup() : DefaultActionGroup(), ActionRemoteBehaviorSpecification.Frontend {
  override fun getActionUpdateThread() = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Visible with the new UI, inverted when the manager's state flags are absent
    e.presentation.isEnabledAndVisible = (BackendTelephonyManager.stateFlags() == null) == !ExperimentalUI.isNewUI()
  }
}
