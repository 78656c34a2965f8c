// Stand-in of the host's listening port choice: a fixed port, or any free one.
package com.jetbrains.rdserver.startup

sealed class RdServerPort {
  data class Fixed(val port: Int) : RdServerPort()
  data object Any : RdServerPort()
}
