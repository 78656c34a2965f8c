// Stand-in of the host's UDP socket wrapper interface.
package com.jetbrains.rd.platform.codeWithMe.network

import java.net.InetSocketAddress

interface IDatagramSocketWrapper {
  val localAddress: InetSocketAddress
}
