// Stand-in of the IDE host's switch between the new and the classic UI: the setting
// -Dide.experimental.ui=false gives the classic UI; the new UI otherwise.
package com.intellij.ui

abstract class ExperimentalUI {
  companion object {
    @JvmStatic fun isNewUI(): Boolean = System.getProperty("ide.experimental.ui", "true").toBoolean()
  }
}
