// Stand-in of the IDE host's kinds of guest transports.
package com.intellij.platform.split.connection

enum class TransportType { DirectTcp, Peer2PeerQuic, TurnRelayQuic, WsRelay, Unknown }
