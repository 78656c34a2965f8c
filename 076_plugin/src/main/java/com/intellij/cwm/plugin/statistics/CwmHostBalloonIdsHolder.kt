/*
 * Exposes the value of every CWMHostNotifications.DisplayId constant as a balloon id.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

class CwmHostBalloonIdsHolder : BalloonIdsHolder {
  /**
   * The list follows the enum's declaration order.
   */
  override fun getBalloonIds() = CWMHostNotifications.DisplayId.values().map { it.value }
}
