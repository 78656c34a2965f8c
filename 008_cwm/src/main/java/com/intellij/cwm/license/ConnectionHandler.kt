package com.intellij.cwm.license

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

internal class ConnectionHandler : suspend (Lifetime, InetSocketAddress) -> Unit {

  // Accepts the connection endpoint and does nothing with it.
  override suspend operator fun invoke(lifetime: Lifetime, address: InetSocketAddress) {

  }
}
