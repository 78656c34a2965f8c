// Stand-in of the host's mode of a tool window for a client.
package com.jetbrains.rdserver.toolWindow

enum class BackendToolWindowMode(val isUnsupported: Boolean) { SUPPORTED(false), UNSUPPORTED(true) }
