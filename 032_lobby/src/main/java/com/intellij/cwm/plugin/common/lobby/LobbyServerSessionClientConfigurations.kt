package com.intellij.cwm.plugin.common.lobby

/**
 * The configuration of a client for one session: its apiBaseUrl is the session URL.
 */
interface LobbyServerSessionClientConfigurations : LobbyServerClientConfiguration
