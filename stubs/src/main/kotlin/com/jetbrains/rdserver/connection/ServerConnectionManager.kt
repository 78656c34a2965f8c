// Stand-in of the host's view of a connection manager's guests: the wire of each guest client and
// the instance descriptor of a transport.
package com.jetbrains.rdserver.connection

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.transport.info.TransportInfo

interface ServerConnectionManager {
  class WireHolder(private val wire: ClientWire) {
    fun getWire(): ClientWire = wire
  }
  class ClientInstanceDescriptor(val anonymizedInstallId: String, private val wireHolder: WireHolder) {
    fun getWireHolder(): WireHolder = wireHolder
  }
  class Clients(private val byId: Map<ClientId, ClientInstanceDescriptor>) {
    fun getClient(clientId: ClientId): ClientInstanceDescriptor = byId[clientId] ?: error("No client $clientId")
  }

  fun getClients(): Clients
  fun getClientInstanceDescriptor(transportInfo: TransportInfo): ClientInstanceDescriptor
}
