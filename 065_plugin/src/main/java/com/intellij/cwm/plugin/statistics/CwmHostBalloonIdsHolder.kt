/*
 * Supplies balloon IDs for statistics from the CWMHostNotifications.DisplayId entries.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder

class CwmHostBalloonIdsHolder : BalloonIdsHolder {
    /**
     * Takes each entry's value in enum declaration order, so new entries are included
     * automatically.
     */
    override fun getBalloonIds(): List<String> = CWMHostNotifications.DisplayId.values().map { it.value }
}
