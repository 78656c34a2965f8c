// Stand-in of the host's STUN/TURN server address.
package com.jetbrains.rd.platform.codeWithMe.network.quic

data class StunTurnUrl(val uri: String)
