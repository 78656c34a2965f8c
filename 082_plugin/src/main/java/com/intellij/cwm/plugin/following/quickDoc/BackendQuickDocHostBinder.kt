/*
 * Wraps a host so that invoking it within a coroutine scope suspends on the host's bindWithModel
 * call.
 */
package com.intellij.cwm.plugin.following.quickDoc

import kotlinx.coroutines.CoroutineScope

private class BackendQuickDocHostBinder(private val host: BackendQuickDocHost) {
  /**
   * The CoroutineScope receiver is not used in the body; it only restricts callers to a scope.
   */
  suspend operator fun CoroutineScope.invoke() {
    host.bindWithModel()
  }
}
