// Stand-in of the IDE host's typed key.
package com.intellij.openapi.util

class Key<T>(private val name: String) {
  override fun toString() = name
  companion object {
    @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
  }
}
