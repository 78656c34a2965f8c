package com.intellij.cwm.plugin.licensing

import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.options.LobbyServerConfiguration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.first

// Waits for the first current lobby configuration that matches the predicate.
internal fun lobbyConfigLoader(settings: CodeWithMeSystemSettings): suspend CoroutineScope.() -> LobbyServerConfiguration = {
  settings.currentConfig
    .first { it.isLinkReadyToUse || (it.isIdea && (it.platformVersion ?: 0) < 1) }
}
