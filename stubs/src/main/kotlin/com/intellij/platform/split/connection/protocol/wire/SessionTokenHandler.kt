// Stand-in of the host's session-token handler of a wire connection.
package com.intellij.platform.split.connection.protocol.wire

import com.jetbrains.codeWithMe.lobby.SessionToken

interface SessionTokenHandler {
  val remoteToken: SessionToken?
  val localToken: SessionToken?
}
