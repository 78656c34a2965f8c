// Stand-in of the guest's process info: this guest is the controller of an unattended host when
// -Dstandin.guest.controller=true.
package com.intellij.platform.frontend.split

object FrontendProcessInfo {
  @JvmStatic fun isController(): Boolean = java.lang.Boolean.getBoolean("standin.guest.controller")
}
