/*
 * Runs until the lifetime ends, each round sleeping, asking STUN servers for the external address
 * through the shared socket wrapper, and comparing it with the address stored in the join link
 * manager. The first successful result only seeds the stored value. A later differing result bumps
 * the shared mismatch counter, opens a fresh lifetime for the callback, then stores the new
 * address and resets the counter. Failures other than cancellation are logged and the loop keeps
 * going.
 */
package com.intellij.cwm.plugin.join

import com.intellij.openapi.diagnostic.trace
import com.jetbrains.rd.platform.codeWithMe.network.DatagramSocketWrapper
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunConnector
import com.jetbrains.rd.platform.codeWithMe.network.quic.StunTurnUrl
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.lifetime.SequentialLifetimes
import com.jetbrains.rd.util.lifetime.isAlive
import com.jetbrains.rd.util.lifetime.isNotAlive
import java.net.InetSocketAddress
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.Duration
import kotlinx.coroutines.delay

/**
 * Periodically resolves the host's external address through STUN and calls [onExternalAddressChanged]
 * once a change of the address has been detected.
 */
suspend fun checkHostConnectionHealth(lifetime: Lifetime,
                                      retryDelay: Duration,
                                      joinLinkManager: RdServerJoinLinkManager,
                                      stunTurnServers: List<StunTurnUrl>,
                                      datagramSocketWrapper: DatagramSocketWrapper,
                                      externalAddressMismatchCount: AtomicInteger,
                                      onExternalAddressChanged: suspend (Lifetime, InetSocketAddress) -> Unit,
                                      resetExternalAddressLifetime: SequentialLifetimes) {
  while (lifetime.isAlive) {
    try {
      // The sleep comes first, so the first check happens one `retryDelay` after start, and every
      // `continue` also waits a full delay.
      delay(retryDelay)

      // The lifetime may have ended during the sleep.
      if (lifetime.isNotAlive) {
        break
      }

      val prevAddress = joinLinkManager.hostExternalAddress.get()
      val currentAddress = StunConnector.getStunnedAddress(lifetime, stunTurnServers, datagramSocketWrapper)
      LOG.trace { "Got host external address: '$currentAddress'" }

      // A failed lookup leaves both the stored address and the counter untouched.
      if (currentAddress == null) {
        LOG.info("Unable to get external address for host. Retry after delay.")
        continue
      }

      if (prevAddress == null) {
        LOG.info("Host external address is not defined. Initialize with current address: '$currentAddress'")
        joinLinkManager.hostExternalAddress.set(currentAddress)
        continue
      }

      if (prevAddress == currentAddress) {
        continue
      }

      LOG.info("Host external address has been changed: $prevAddress -> $currentAddress")
      // The counter is supplied by the caller, so it can be read or reset outside this loop.
      val mismatchCount = externalAddressMismatchCount.incrementAndGet()
      if (mismatchCount < 1) {
        LOG.info("Host external address mismatch (${mismatchCount} of 1). Retry...")
        continue
      }

      // `next()` terminates the lifetime handed out for the previous change before returning a new
      // one, so work started for an older address is cancelled.
      onExternalAddressChanged(resetExternalAddressLifetime.next(), currentAddress)

      // These updates run only after the callback returns. If it throws, the old address stays
      // stored and the next round detects the change again.
      joinLinkManager.hostExternalAddress.set(currentAddress)
      externalAddressMismatchCount.set(0)
    }
    catch (e: CancellationException) {
      LOG.info("Host external address checked thread is canceled.")
      break
    }
    catch (e: Throwable) {
      LOG.error("Host connection health checker thread throws an exception.", e)
    }
  }
}
