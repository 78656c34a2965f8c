/*
 * Ways a guest connection is carried, serialized by their names.
 */
package com.jetbrains.codeWithMe.lobby

import kotlinx.serialization.Serializable

@Serializable
enum class CodeWithMeTransport { DirectTcp, Peer2PeerQuic, TurnRelayQuic, WsRelay, Unknown }
