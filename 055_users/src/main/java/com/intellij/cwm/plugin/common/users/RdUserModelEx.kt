package com.intellij.cwm.plugin.common.users

import com.intellij.codeWithMe.ClientId
import com.jetbrains.codeWithMe.model.RdUserModel

/** The client id the user connected with. */
fun RdUserModel.getClientId(): ClientId = ClientId(userId.clientIdValue)

/** True for the user of the client the code runs for. */
fun RdUserModel.isMe(): Boolean = userId.clientIdValue == ClientId.current.value

/** True for the user who hosts the session (the host's own client id). */
fun RdUserModel.isHost(): Boolean = userId.clientIdValue == ClientId.localId.value

/** True for the owner of the shared project, who is the host. */
fun RdUserModel.isOwner(): Boolean = isHost()
