// Stand-in of the host's statistics extension point that lists the display ids of a plug-in's
// notifications (balloons), registered in plugin.xml as <statistics.balloonIdsHolder>.
package com.intellij.internal.statistic.collectors.fus.ui

import com.intellij.openapi.extensions.ExtensionPointName

interface BalloonIdsHolder {
  fun getBalloonIds(): List<String>

  companion object {
    @JvmField val EP_NAME: ExtensionPointName<BalloonIdsHolder> = ExtensionPointName.create("com.intellij.statistics.balloonIdsHolder")
  }
}
