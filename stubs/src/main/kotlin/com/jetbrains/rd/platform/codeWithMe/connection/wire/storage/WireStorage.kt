// Stand-in of the host's store of guest connections ("wires"): an entry per client, with the
// lifetime of its connection.
package com.jetbrains.rd.platform.codeWithMe.connection.wire.storage

import com.intellij.codeWithMe.ClientId
import com.jetbrains.rd.util.lifetime.Lifetime
import java.util.concurrent.ConcurrentHashMap

class WireStorage {
  class Entry(val clientId: ClientId, val lifetime: Lifetime)

  private val entries = ConcurrentHashMap<ClientId, Entry>()

  operator fun get(clientId: ClientId): Entry? = entries[clientId]

  fun put(entry: Entry) {
    entries[entry.clientId] = entry
    entry.lifetime.onTermination { entries.remove(entry.clientId, entry) }
  }

  val all: Collection<Entry> get() = entries.values.toList()
}
