/*
 * Provides a suspend check that a lobby server configuration is not the Loading variant.
 */
package com.intellij.cwm.plugin.connection

import com.intellij.cwm.plugin.options.LobbyServerConfiguration

internal suspend fun LobbyServerConfiguration.isNotLoading() = this !is LobbyServerConfiguration.Loading
