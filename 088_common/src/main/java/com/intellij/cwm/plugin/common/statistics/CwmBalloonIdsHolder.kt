/*
 * Reports the string value of every CommonNotifications.DisplayId entry as a balloon id for usage
 * statistics.
 */
package com.intellij.cwm.plugin.common.statistics

import com.intellij.cwm.plugin.common.CommonNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

class CwmBalloonIdsHolder : BalloonIdsHolder {

  override fun getBalloonIds(): List<String> {
    // Ids follow the enum's declaration order, so each new entry is reported automatically.
    return CommonNotifications.DisplayId.values().map { it.value }
  }
}
