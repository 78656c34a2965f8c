// Stand-in of the guest's (thin client's) mode: active when the stand-in host runs as a guest's
// host (-Dstandin.guest=true).
package com.jetbrains.thinclient.common

import com.intellij.standin.Host

class ThinClientMode {
  companion object {
    fun isActive(): Boolean = Host.guest
  }
}
