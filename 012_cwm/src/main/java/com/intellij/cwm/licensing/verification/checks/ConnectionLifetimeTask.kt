/*
 * Runs a host connection as a suspending call, bound to a lifetime definition fixed at
 * construction.
 */
package com.intellij.cwm.licensing.verification.checks

import com.intellij.platform.split.connection.internal.client.host.ConnectionResult
import com.intellij.platform.split.connection.internal.client.host.SplitConnectionHost
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import kotlinx.coroutines.CoroutineScope

internal class ConnectionLifetimeTask(
  private val host: SplitConnectionHost,
  private val definition: LifetimeDefinition,
) {
  suspend operator fun invoke(scope: CoroutineScope): ConnectionResult {
    // Returns whatever result the host's connect yields; the call suspends until that connect
    // finishes.
    return host.connect(definition)
  }
}
