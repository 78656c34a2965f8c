package com.intellij.cwm.plugin.common.users

import com.intellij.openapi.components.service
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.project.Project

/** Where the user that the local user follows (the lead) is focused: an editor or a tool window. */
abstract class CWMUserFocusHost {
  /** True when [editor] shows what the lead is editing. */
  abstract fun isLeadEditor(editor: Editor): Boolean

  /** The tool window the lead is in, or null. */
  abstract val leadActiveToolWindowId: String?

  companion object {
    fun getInstance(project: Project): CWMUserFocusHost = project.service()
  }
}
