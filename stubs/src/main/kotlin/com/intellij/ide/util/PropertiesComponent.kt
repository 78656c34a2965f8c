// Stand-in of the IDE host's stored properties: kept in memory for the process.
package com.intellij.ide.util

import java.util.concurrent.ConcurrentHashMap

class PropertiesComponent private constructor() {
  private val values = ConcurrentHashMap<String, String>()

  fun getValue(name: String): String? = values[name]

  /** Stores [value]; null or the default value removes the property. */
  fun setValue(name: String, value: String?, defaultValue: String?) {
    if (value == null || value == defaultValue) values.remove(name) else values[name] = value
  }

  fun unsetValue(name: String) { values.remove(name) }

  companion object {
    private val INSTANCE = PropertiesComponent()
    @JvmStatic fun getInstance(): PropertiesComponent = INSTANCE
  }
}
