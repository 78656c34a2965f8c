/*
 * Holds the logger shared by LobbySessionTokenHandler's token-decoding messages.
 */
@file:JvmName("LobbySessionTokenHandlerKt")

package com.intellij.cwm.connection.lobby

import com.intellij.openapi.diagnostic.Logger

internal val logger = Logger.getInstance(LobbySessionTokenHandler::class.java)
