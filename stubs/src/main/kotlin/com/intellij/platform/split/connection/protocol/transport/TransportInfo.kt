// Stand-in of the IDE host's description of a ready guest transport.
package com.intellij.platform.split.connection.protocol.transport

import com.intellij.platform.split.connection.TransportType
import java.net.InetSocketAddress

data class TransportInfo(val type: TransportType, val peer: InetSocketAddress?)
