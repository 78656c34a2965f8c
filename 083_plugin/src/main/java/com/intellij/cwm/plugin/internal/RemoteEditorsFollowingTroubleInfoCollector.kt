/*
 * Adds a troubleshooting section that holds a fixed heading followed by the dump of the project's
 * editor-following host.
 */
package com.intellij.cwm.plugin.internal

import com.intellij.cwm.plugin.following.BackendFollowMeEditorsHost
import com.intellij.openapi.project.Project
import com.intellij.troubleshooting.TroubleInfoCollector

class RemoteEditorsFollowingTroubleInfoCollector : TroubleInfoCollector {
  override fun collectInfo(project: Project): String {
    val sb = StringBuilder()
    val editorFollowMeHost = BackendFollowMeEditorsHost.getInstance(project)
    sb.appendLine("=== EDITORS FOLLOWING ===")
    sb.appendLine(editorFollowMeHost.dump())

    return sb.toString()
  }

  /**
   * Gives the label under which this collector is shown.
   */
  override fun toString(): String {
    return "Editors Following"
  }
}
