// Stand-in of the guest's condition for plug-in tool windows: enabled on a guest, unless
// -Dthinclient.toolWindows=false.
package com.jetbrains.thinclient.common

class ThinClientToolWindowCondition {
  fun isEnabled(): Boolean = ThinClientMode.isActive() && System.getProperty("thinclient.toolWindows") != "false"

  companion object {
    @JvmStatic val instance: ThinClientToolWindowCondition = ThinClientToolWindowCondition()
  }
}
