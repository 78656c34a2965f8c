// Stand-in of the IDE host's balloon layout options.
package com.intellij.ui

class BalloonLayoutData private constructor(val showFullContent: Boolean) {
  companion object {
    @JvmStatic fun fullContent(): BalloonLayoutData = BalloonLayoutData(true)
  }
}
