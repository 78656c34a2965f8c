// Stand-in of the host's protocol model of a client session (one a client: a project session
// shares its application session's).
@file:JvmName("ProtocolModelKt")
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSession
import com.jetbrains.rd.ide.model.IdeRootModel
import java.util.concurrent.ConcurrentHashMap

private val models = ConcurrentHashMap<ClientSession, IdeRootModel>()

val ClientSession.protocolModel: IdeRootModel
  get() {
    val app = (this as? ClientProjectSession)?.appSession ?: this
    return models.getOrPut(app) { IdeRootModel(app.name) }
  }
