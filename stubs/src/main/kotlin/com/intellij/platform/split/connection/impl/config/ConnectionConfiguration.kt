// Stand-in of the IDE host's connection settings: how long an accepted transport may take to be
// ready (-Dstandin.transportReadyTimeoutMs, default 30 s).
package com.intellij.platform.split.connection.impl.config

import kotlin.time.Duration
import kotlin.time.Duration.Companion.milliseconds

object ConnectionConfiguration {
  class Setting<T>(private val read: () -> T) {
    val value: T get() = read()
  }

  val transportReadyTimeout: Setting<Duration> = Setting { (System.getProperty("standin.transportReadyTimeoutMs")?.toLong() ?: 30_000L).milliseconds }
}
