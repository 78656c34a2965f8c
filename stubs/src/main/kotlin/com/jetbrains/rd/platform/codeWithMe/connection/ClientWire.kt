// Stand-in of the host's wire to a guest's client: its transport and its state.
package com.jetbrains.rd.platform.codeWithMe.connection

import com.jetbrains.rd.platform.codeWithMe.connection.transport.info.TransportInfo
import com.jetbrains.rd.util.reactive.Property

open class ClientWire(private val transportInfo: TransportInfo?) {
  private val state = Property<Any>(ServerWire())
  fun getTransportInfo(): TransportInfo? = transportInfo
  fun getWireState(): Property<Any> = state
}
