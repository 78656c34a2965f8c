/*
 * Action that opens in the browser the text the common bundle returns for messageKey, and does
 * nothing when no project is open.
 */
package com.intellij.cwm.plugin.common.toolbar

import com.intellij.cwm.plugin.common.CodeWithMeCommonBundle
import com.intellij.ide.BrowserUtil
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware

public class CWMLearnMoreAction : CWMAction(), DumbAware {
  /**
   * BGT runs update, including the inherited checks, on a background thread instead of the UI
   * thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun actionPerformed(e: AnActionEvent) {
    e.project ?: return
    BrowserUtil.browse(CodeWithMeCommonBundle.message(messageKey))
  }

  private companion object {
    private val messageKey: String = ""
  }
}
