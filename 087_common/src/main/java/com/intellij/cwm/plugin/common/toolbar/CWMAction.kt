/*
 * Gates Code With Me actions: update enables and shows the action only when a project is open,
 * that project's UserManager allows these actions and the availability service reports available,
 * and only then hands the event to doUpdate.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.actions.CWMBaseAction
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import java.util.function.Supplier
import javax.swing.Icon

public abstract class CWMAction : AnAction, CWMBaseAction {
  /**
   * Hook called only after all three checks pass; the default keeps the action enabled and visible
   * as set by update.
   */
  protected open fun doUpdate(e: AnActionEvent) {}

  public constructor(dynamicText: Supplier<String>, icon: Icon?) : super(dynamicText, icon)

  public constructor() : super()

  override fun update(e: AnActionEvent) {
    val project = e.project
    // Shown only when the user may use Code With Me actions and the service is available
    val visible = project != null &&
                  UserManager.getInstance(project).cwmActionsAllowed &&
                  CodeWithMeAvailabilityService.isAvailable()
    e.presentation.setEnabledAndVisible(visible)
    if (visible) {
      doUpdate(e)
    }
  }
}
