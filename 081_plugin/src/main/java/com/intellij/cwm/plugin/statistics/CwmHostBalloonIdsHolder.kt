/*
 * Supplies the statistics BalloonIdsHolder with the string value of each
 * CWMHostNotifications.DisplayId constant, in enum declaration order.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

class CwmHostBalloonIdsHolder : BalloonIdsHolder {
  override fun getBalloonIds(): List<String> {
    val ids = CWMHostNotifications.DisplayId.values().map { it.value }.toMutableList()
    return ids
  }
}
