// Stand-in of the host's reasons for declining a guest's connection.
package com.intellij.platform.split.connection

enum class ConnectionDeclineReason { UserDeclined, GuestLimitReached, OtherControllerLaunched, HostExit }
