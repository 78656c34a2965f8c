// Stand-in of the IDE host's typed key of user data.
package com.intellij.openapi.util

open class Key<T>(private val name: String) {
  override fun toString() = name

  companion object {
    @JvmStatic fun <T> create(name: String): Key<T> = Key(name)
  }
}
