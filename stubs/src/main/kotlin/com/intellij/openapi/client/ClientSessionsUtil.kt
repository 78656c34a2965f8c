// Stand-in of the IDE host's client session lookup: the guests admitted by a connection manager
// (com.jetbrains.rdserver.startup.RdServerConnectionManager) count as GUEST sessions.
package com.intellij.openapi.client

import com.intellij.openapi.application.Application
import com.jetbrains.rdserver.startup.RdServerConnectionManager

object ClientSessionsUtil {
  @JvmStatic fun sessions(application: Application, kind: ClientKind): List<Any> =
    if (kind == ClientKind.GUEST || kind == ClientKind.REMOTE || kind == ClientKind.ALL) RdServerConnectionManager.connectedGuests() else emptyList()
}
