// Stand-in of the IDE host's in-place refactoring: only its headless-balloon switch.
package com.intellij.refactoring.rename.inplace

object InplaceRefactoring {
  @Volatile private var showBalloonInHeadlessMode = false
  @JvmStatic fun setShowBalloonInHeadlessMode(value: Boolean) { showBalloonInHeadlessMode = value }
}
