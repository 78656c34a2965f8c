// Stand-in of the guest's connection state holder (an application service of the guest's host):
// `set` hands each new state to the handler; `exitApplication` ends the guest session (printed).
package com.jetbrains.thinclient.connection.state

import com.intellij.openapi.components.service
import com.intellij.standin.Host
import com.jetbrains.rd.platform.codeWithMe.comms.state.ConnectionStateKind
import com.jetbrains.thinclient.connection.ConnectionCode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

abstract class IdeConnectionState(protected val cs: CoroutineScope) {
  abstract val name: String

  @Volatile var state: ConnectionStateKind = ConnectionStateKind.Connecting
    private set

  abstract suspend fun handleStateChange(state: ConnectionStateKind)

  abstract suspend fun handleTerminalState(exitCode: Int, message: String?)

  fun set(newState: ConnectionStateKind) {
    state = newState
    cs.launch { handleStateChange(newState) }
  }

  protected fun Int.toConnectionCode(): ConnectionCode = ConnectionCode.fromValue(this)

  fun exitApplication(exitCode: Int) = Host.show("exit", "guest session ended with code $exitCode")

  companion object {
    @JvmStatic fun getInstance(): IdeConnectionState = service()
  }
}
