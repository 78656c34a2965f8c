// Stand-in of the IDE host's operating-system facts, read from os.name.
package com.intellij.openapi.util

object SystemInfo {
  @JvmField val OS_NAME: String = System.getProperty("os.name")
  private val os = OS_NAME.lowercase()
  @JvmField val isWindows: Boolean = os.startsWith("windows")
  @JvmField val isMac: Boolean = os.startsWith("mac")
  @JvmField val isLinux: Boolean = os.startsWith("linux")
  @JvmField val isUnix: Boolean = !isWindows
}
