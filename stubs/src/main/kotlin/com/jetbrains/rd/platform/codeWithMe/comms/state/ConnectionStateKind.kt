// Stand-in of the states of a guest's connection to the host.
package com.jetbrains.rd.platform.codeWithMe.comms.state

import com.intellij.platform.split.connection.ConnectionDeclineReason

sealed class ConnectionStateKind {
  object Connecting : ConnectionStateKind()
  object Connected : ConnectionStateKind()
  data class Declined(val reason: ConnectionDeclineReason) : ConnectionStateKind()
  data class Terminated(val exitCode: Int, val message: String?) : ConnectionStateKind()

  companion object {
    /** "declined:<reason>" or "terminated:<exit code>[:<message>]", as the stand-in launcher takes it. */
    fun parse(text: String): ConnectionStateKind {
      val parts = text.split(':', limit = 3)
      return when (parts[0]) {
        "declined" -> Declined(ConnectionDeclineReason.valueOf(parts[1]))
        "terminated" -> Terminated(parts[1].toInt(), parts.getOrNull(2))
        else -> throw IllegalArgumentException("Unknown connection state: $text")
      }
    }
  }
}
