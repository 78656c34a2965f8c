package com.intellij.cwm.plugin.options

/**
 * Where the host creates its sessions, as CodeWithMeSystemSettings resolves it from the provisioner
 * state: still loading, disabled by policy, an enterprise service, or a public lobby URL.
 */
sealed class LobbyServerConfiguration {
  data object Loading : LobbyServerConfiguration()
  data object Disabled : LobbyServerConfiguration()
  data class Enterprise(val serviceEndpoint: EnterpriseServiceEndpoint) : LobbyServerConfiguration()
  data class Public(val url: CodeWithMeSystemSettings.LobbyServerURL) : LobbyServerConfiguration()
}
