// Stand-in of the host's rd protocol: the wire to one client, known by name.
package com.jetbrains.rd.framework

interface IProtocol {
  val name: String
}
