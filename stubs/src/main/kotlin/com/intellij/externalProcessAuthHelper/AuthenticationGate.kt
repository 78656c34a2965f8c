// Stand-in of the IDE host's authentication gate: decides when an authentication prompt may run.
package com.intellij.externalProcessAuthHelper

interface AuthenticationGate {
  fun <T> waitAndCompute(operation: () -> T): T
}
