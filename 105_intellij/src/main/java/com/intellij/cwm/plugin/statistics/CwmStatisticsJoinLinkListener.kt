/*
 * Forwards Code With Me session creation and end events to the project's
 * CwmSessionStatisticsManager service, passing the join link data and end reason through
 * unchanged.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.join.JoinLinkData
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.connection.SessionEndedReason

class CwmStatisticsJoinLinkListener(val project: Project) : CodeWithMeSessionListener {
  override fun sessionCreated(joinLinkData: JoinLinkData) {
    // The manager is fetched from the project on every event instead of being stored in a field.
    project.service<CwmSessionStatisticsManager>().sessionCreated(joinLinkData)
  }

  override fun sessionEnded(reason: SessionEndedReason, joinLinkData: JoinLinkData) {
    project.service<CwmSessionStatisticsManager>().sessionEnded(reason, joinLinkData)
  }
}
