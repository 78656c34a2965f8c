// Stand-in of the host's model of a focus in a tool window (here because host classes name it).
package com.jetbrains.codeWithMe.model

data class RdToolWindowFocusLocation(val toolWindowId: String, val contentTabName: String? = null,
                                     val path: List<String> = emptyList()) : RdFocusLocation()
