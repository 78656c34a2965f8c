/*
 * Supplies the usage statistics balloon-id list, made from the value of each
 * CWMHostNotifications.DisplayId entry.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

internal class CwmHostBalloonIdsHolder : BalloonIdsHolder {
  override fun getBalloonIds(): List<String> {
    // Entries keep the order of values(), and new DisplayId entries join the list with no change
    // here.
    return CWMHostNotifications.DisplayId.values().map(CWMHostNotifications.DisplayId::getValue)
  }
}
