// Stand-in of the IDE host's client id: which user (the host's local one or a guest) a call is for.
package com.intellij.codeWithMe

data class ClientId(val value: String) {
  override fun toString() = value

  companion object {
    @JvmStatic val localId: ClientId = ClientId("Host")
  }
}
