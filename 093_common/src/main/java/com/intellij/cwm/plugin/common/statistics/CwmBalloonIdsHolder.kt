/*
 * Reports the value of every CommonNotifications.DisplayId enum constant as a known balloon ID for
 * usage statistics.
 */
package com.intellij.cwm.plugin.common.statistics

import com.intellij.cwm.plugin.common.CommonNotifications
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

internal class CwmBalloonIdsHolder : BalloonIdsHolder {
  override fun getBalloonIds(): List<String> {
    // The list follows the enum's declaration order, one entry per constant.
    return CommonNotifications.DisplayId.values().map { it.value }
  }
}
