// Stand-in of the IDE host's client id: who (the host or a guest's client) the current code runs for.
// The current id is kept per thread; withClientId runs a block under another id.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  val isLocal: Boolean get() = this == localId

  override fun toString() = value

  companion object {
    @JvmStatic val localId: ClientId = ClientId("Host")
    @JvmStatic val defaultLocalId: ClientId get() = localId

    @PublishedApi internal val currentId = ThreadLocal<ClientId?>()

    /** The id the code runs under; the host's when none is set. */
    @JvmStatic val current: ClientId get() = currentId.get() ?: localId
    @JvmStatic val currentOrNull: ClientId? get() = currentId.get()
    @JvmStatic val isCurrentlyUnderLocalId: Boolean get() = current.isLocal

    @JvmStatic fun isLocal(clientId: ClientId?): Boolean = clientId == null || clientId.isLocal

    inline fun <T> withClientId(clientId: ClientId?, action: () -> T): T {
      val old = currentId.get()
      currentId.set(clientId)
      try {
        return action()
      }
      finally {
        currentId.set(old)
      }
    }

    inline fun <T> withExplicitClientId(clientId: ClientId?, action: () -> T): T = withClientId(clientId, action)
  }
}
