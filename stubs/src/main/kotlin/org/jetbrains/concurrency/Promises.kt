// Stand-in of the IDE host's promise helpers: logging an error unless it is a plain message.
package org.jetbrains.concurrency

import com.intellij.openapi.diagnostic.Logger

object Promises {
  /** Logs [t] as an error and returns true, unless it is a cancellation (then false). */
  @JvmStatic fun errorIfNotMessage(log: Logger, t: Throwable): Boolean {
    if (t is kotlinx.coroutines.CancellationException) return false
    log.error(t)
    return true
  }
}
