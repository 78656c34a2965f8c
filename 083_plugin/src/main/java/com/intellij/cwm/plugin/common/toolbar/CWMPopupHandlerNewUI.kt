package com.intellij.cwm.plugin.common.toolbar

import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project

/** Creates the start-session popup of the new UI for one side (host or guest). */
interface CWMPopupHandlerNewUI : CWMPopupHandler {
  fun createPopup(project: Project, event: AnActionEvent): CWMNewStartSessionPopup
}
