/*
 * Reports each host notification display id's value string as a known balloon id for statistics.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

class CwmHostBalloonIdsHolder : BalloonIdsHolder {
  override fun getBalloonIds(): List<String> {
    // New enum entries are included automatically, in declaration order.
    return CWMHostNotifications.DisplayId.entries.map { it.value }
  }
}
