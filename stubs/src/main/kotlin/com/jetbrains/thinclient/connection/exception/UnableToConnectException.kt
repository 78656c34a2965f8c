// Stand-in of the guest's connection failures, each with the text the user sees.
package com.jetbrains.thinclient.connection.exception

import com.intellij.platform.split.connection.ConnectionDeclineReason

sealed class UnableToConnectException(message: String) : Exception(message) {
  open val userVisibleMessage: String get() = message ?: ""

  class Declined(val reason: ConnectionDeclineReason) : UnableToConnectException(
    when (reason) {
      ConnectionDeclineReason.UserDeclined -> "The host declined the connection"
      ConnectionDeclineReason.GuestLimitReached -> "The session has reached its guest limit"
      ConnectionDeclineReason.OtherControllerLaunched -> "Another controller has connected to the host"
      ConnectionDeclineReason.HostExit -> "The host is exiting"
    })
}
