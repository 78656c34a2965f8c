// Stand-in of the IDE host's new-UI flag (as ExperimentalUI: on unless ide.experimental.ui=false).
package com.intellij.ui

object NewUiValue {
  @JvmStatic fun isEnabled(): Boolean = ExperimentalUI.isNewUI()
}
