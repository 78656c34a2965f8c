// Stand-in of the host's description of a guest's transport (rd platform API).
package com.jetbrains.rd.platform.codeWithMe.connection.transport.info

import com.jetbrains.rd.platform.codeWithMe.connection.transport.TransportType

class TransportInfo(private val transport: TransportType) {
  fun getTransport(): TransportType = transport
}
