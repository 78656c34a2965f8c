/*
 * Provides a suspending callable taking a lifetime and socket address; its body is empty, so each
 * call completes at once.
 */
package com.intellij.cwm.licensing.verification.checks

import com.jetbrains.rd.util.lifetime.Lifetime
import java.net.InetSocketAddress

internal class SocketAddressWatcher {
  // Ignores the reported address.
  suspend operator fun invoke(lifetime: Lifetime, address: InetSocketAddress) {
  }
}
