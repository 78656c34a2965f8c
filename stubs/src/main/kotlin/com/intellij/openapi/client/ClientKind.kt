// Stand-in of the IDE host's kinds of client sessions.
package com.intellij.openapi.client

enum class ClientKind {
  LOCAL, REMOTE, CONTROLLER, GUEST, OWNER, ALL;

  fun matches(session: ClientSession): Boolean = when (this) {
    LOCAL, OWNER -> session.isLocal
    REMOTE -> !session.isLocal
    CONTROLLER -> session.isController
    GUEST -> session.isGuest
    ALL -> true
  }
}
