// Stand-in of the host's backend connection settings: a delay before an accepted transport of a
// kind is used (-Dstandin.transportDelayMs.<type>), for testing slow transports; none by default.
package com.jetbrains.rdserver.connection.config

import com.intellij.platform.split.connection.TransportType
import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

object BackendConnectionConfiguration {
  @JvmStatic fun getTransportDelay(type: TransportType): Duration? =
    System.getProperty("standin.transportDelayMs.$type")?.toLong()?.milliseconds
}
