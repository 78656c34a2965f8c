// Stand-in of the host's user settings: the host user's name (-Dstandin.hostName, default "Host").
package com.jetbrains.rdserver

object BackendUserSettings {
  @JvmStatic val hostUserName: String get() = System.getProperty("standin.hostName", "Host")
}
