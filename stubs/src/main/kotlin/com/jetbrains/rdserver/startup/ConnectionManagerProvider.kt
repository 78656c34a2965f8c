// Stand-in of the host's per-session source of the connection manager.
package com.jetbrains.rdserver.startup

import com.intellij.openapi.client.ClientProjectSession

abstract class ConnectionManagerProvider(session: ClientProjectSession) {
  abstract val connectionManager: RdServerConnectionManager
}
