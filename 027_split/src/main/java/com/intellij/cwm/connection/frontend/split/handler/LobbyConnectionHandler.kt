/*
 * Adapts a connection progress dialog into a secure-wire info consumer: join responses are
 * dropped, while session tokens are turned into user infos and handed to the dialog on its own
 * coroutine scope.
 */
package com.intellij.cwm.connection.frontend.split.handler

import com.intellij.cwm.connection.frontend.split.SecureWireConnectionInfoConsumer
import com.intellij.cwm.connection.lobby.asUserInfo
import com.intellij.cwm.frontend.ui.CWMConnectionProgressDialog
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.asContextElement
import com.intellij.openapi.diagnostic.Logger
import com.jetbrains.codeWithMe.lobby.JoinResponse
import com.jetbrains.codeWithMe.lobby.SessionToken
import kotlinx.coroutines.launch

private val logger = Logger.getInstance(LobbyConnectionHandler::class.java)

private fun createSecureWireConnectionInfoConsumer(connectionDialog: CWMConnectionProgressDialog): SecureWireConnectionInfoConsumer = object : SecureWireConnectionInfoConsumer {
  // Join responses need no handling here, so this is a no-op.
  override fun consumeJoinResponse(response: JoinResponse) {}

  override fun consumeSessionTokens(local: SessionToken?, remote: SessionToken?) {
    // The any-modality context lets the update run even while a modal dialog, such as this
    // progress dialog, is showing.
    connectionDialog.cs.launch(ModalityState.any().asContextElement()) {
      // A null token becomes a null user info.
      connectionDialog.consumeUserInfos(local = local?.asUserInfo(), remote = remote?.asUserInfo())
    }
  }
}
