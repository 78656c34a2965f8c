/*
 * Reports the string value of every CWMHostNotifications.DisplayId entry as a balloon id for usage
 * statistics.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

class CwmHostBalloonIdsHolder : BalloonIdsHolder {
  override fun getBalloonIds(): List<String> {
    // Ids come in the enum's declaration order.
    return CWMHostNotifications.DisplayId.entries.map { it.value }
  }
}
