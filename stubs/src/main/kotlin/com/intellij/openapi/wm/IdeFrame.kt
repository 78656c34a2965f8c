// Stand-in of the IDE host's project frame: only its balloon area.
package com.intellij.openapi.wm

import com.intellij.openapi.project.Project
import com.intellij.ui.BalloonLayout

class IdeFrame(val project: Project) {
  val balloonLayout: BalloonLayout? = BalloonLayout()
}
