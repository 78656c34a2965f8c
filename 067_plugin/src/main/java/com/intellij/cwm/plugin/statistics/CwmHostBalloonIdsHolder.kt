/*
 * Supplies the host notification display ids as balloon ids for usage statistics.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

class CwmHostBalloonIdsHolder: BalloonIdsHolder {
  override fun getBalloonIds(): List<String> {
    // Every DisplayId entry is listed, so new entries are included automatically.
    return CWMHostNotifications.DisplayId.entries.map { it.value }
  }
}
