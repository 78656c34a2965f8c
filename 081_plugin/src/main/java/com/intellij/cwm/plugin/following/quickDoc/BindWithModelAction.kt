/*
 * Wraps the host's bindWithModel step in an invocable, suspending action object.
 */
package com.intellij.cwm.plugin.following.quickDoc

internal class BindWithModelAction(private val host: BackendQuickDocHost) {
  /**
   * Being an operator, it runs as action() from a coroutine.
   */
  suspend operator fun invoke() {
    host.bindWithModel()
  }
}
