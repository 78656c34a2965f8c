// Stand-in of the host's reasons for ending a session.
package com.jetbrains.rd.platform.codeWithMe.connection

enum class CodeWithMeSessionTerminationReasons { ManualTermination, HostExit, LicenseExpired, Unknown }
