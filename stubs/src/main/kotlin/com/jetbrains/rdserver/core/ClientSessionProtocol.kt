// Stand-in of the host's protocol of a client session: the wire to that client.
@file:JvmName("ClientSessionProtocol")
package com.jetbrains.rdserver.core

import com.intellij.openapi.client.ClientAppSession
import com.jetbrains.rd.framework.IProtocol
import java.util.concurrent.ConcurrentHashMap

private val protocols = ConcurrentHashMap<ClientAppSession, IProtocol>()

val ClientAppSession.protocol: IProtocol
  get() = protocols.getOrPut(this) { object : IProtocol { override val name = this@protocol.name } }
