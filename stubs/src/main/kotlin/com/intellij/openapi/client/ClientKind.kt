// Stand-in of the IDE host's kinds of client sessions.
package com.intellij.openapi.client

enum class ClientKind { LOCAL, CONTROLLER, GUEST, REMOTE, ALL }
