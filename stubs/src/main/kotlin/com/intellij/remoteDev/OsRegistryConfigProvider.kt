// Stand-in of the IDE host's OS-level configuration (Windows registry, /etc, macOS defaults): read
// from the settings standin.os.<config name>.<key>.
package com.intellij.remoteDev

class OsRegistryConfigProvider(private val configName: String) {
  class OsRegistrySystemSetting<T>(val value: T, val osOriginLocation: String?)

  fun get(key: String): OsRegistrySystemSetting<String>? {
    val name = "standin.os.$configName.$key"
    return System.getProperty(name)?.let { OsRegistrySystemSetting(it, "system property $name") }
  }
}
