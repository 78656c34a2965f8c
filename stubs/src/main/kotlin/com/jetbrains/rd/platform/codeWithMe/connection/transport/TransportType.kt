// Stand-in of the host's kinds of guest transports (rd platform API).
package com.jetbrains.rd.platform.codeWithMe.connection.transport

enum class TransportType { DirectTcp, Peer2PeerQuic, TurnRelayQuic, WsRelay, Unknown }
