package com.intellij.cwm.frontend.connection

import com.jetbrains.codeWithMe.model.ConnectionPeer
import com.jetbrains.codeWithMe.model.ConnectionResponse

/** Receives a connection response, or the local and remote sides of a connection. */
interface ConnectionListener { fun onResponse(response: ConnectionResponse?); fun onLocalRemote(local: ConnectionPeer?, remote: ConnectionPeer?) }
