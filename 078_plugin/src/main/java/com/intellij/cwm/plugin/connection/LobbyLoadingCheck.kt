package com.intellij.cwm.plugin.connection

import com.intellij.cwm.plugin.options.LobbyServerConfiguration

// True once the lobby server configuration is no longer loading.
private class LobbyLoadingCheck : suspend (LobbyServerConfiguration) -> Boolean {
  override suspend fun invoke(configuration: LobbyServerConfiguration): Boolean =
    configuration !is LobbyServerConfiguration.Loading
}
