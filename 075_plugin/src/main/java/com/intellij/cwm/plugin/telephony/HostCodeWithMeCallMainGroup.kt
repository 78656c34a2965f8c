/*
 * Action group that is visible and enabled only in the new UI; its update runs on a background
 * thread, and it is marked as frontend behavior for remote sessions.
 */
package com.intellij.cwm.plugin.telephony

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.intellij.openapi.actionSystem.remoting.ActionRemoteBehaviorSpecification
import com.intellij.ui.ExperimentalUI

class HostCodeWithMeCallMainGroup: DefaultActionGroup(), ActionRemoteBehaviorSpecification.Frontend {
    override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

    override fun update(e: AnActionEvent) {
        val presentation = e.presentation
        // Setting both flags together hides the whole group in the classic UI instead of just
        // greying it out.
        presentation.isEnabledAndVisible = ExperimentalUI.isNewUI()
    }
}
