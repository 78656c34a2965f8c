// Stand-in of the IDE host's pass-through authentication gate: runs each prompt at once.
package com.intellij.externalProcessAuthHelper

class PassthroughAuthenticationGate private constructor() : AuthenticationGate {
  override fun <T> waitAndCompute(operation: () -> T): T = operation()

  companion object {
    private val INSTANCE = PassthroughAuthenticationGate()
    @JvmStatic fun getInstance(): AuthenticationGate = INSTANCE
  }
}
