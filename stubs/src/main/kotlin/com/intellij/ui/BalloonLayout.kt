// Stand-in of the IDE host's balloon area of a frame: an added balloon is shown.
package com.intellij.ui

import com.intellij.openapi.ui.popup.Balloon

class BalloonLayout {
  fun add(balloon: Balloon) = balloon.show()
}
