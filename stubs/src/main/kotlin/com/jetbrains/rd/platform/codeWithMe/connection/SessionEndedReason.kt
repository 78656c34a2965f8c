// Stand-in of the host's reasons why a shared session ended.
package com.jetbrains.rd.platform.codeWithMe.connection

enum class SessionEndedReason { ManualTermination, LicenseExpired, ProjectClosed, Error }
