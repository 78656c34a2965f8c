package com.jetbrains.codeWithMe.model

/** One side of a guest connection: its address and port. */
data class ConnectionPeer(val host: String, val port: Int)
