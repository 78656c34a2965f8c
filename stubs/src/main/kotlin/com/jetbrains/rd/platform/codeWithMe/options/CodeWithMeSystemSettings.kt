// Stand-in of the host's collaboration system settings: the lobby domains whose long join links
// open straight in the guest client (-Dstandin.wellKnownLobbyDomains=a,b; by default the local
// replacement lobby's 127.0.0.1 and localhost).
package com.jetbrains.rd.platform.codeWithMe.options

object CodeWithMeSystemSettings {
  @JvmStatic val wellKnownLobbyServersDomains: Set<String>
    get() = System.getProperty("standin.wellKnownLobbyDomains", "127.0.0.1,localhost").split(',').filter { it.isNotBlank() }.toSet()
}
