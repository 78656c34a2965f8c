// Stand-in of the IDE host's unattended (remote-development) mode: on with -Dstandin.unattended=true.
package com.jetbrains.rdserver.unattendedHost

class UnattendedHostManager {
  companion object {
    @JvmStatic fun isUnattendedMode(): Boolean = java.lang.Boolean.getBoolean("standin.unattended")
  }
}
