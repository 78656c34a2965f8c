// Stand-in of the IDE host's rd coroutine host: nothing to set up here.
package com.intellij.openapi.rd.util

object RdCoroutineHost {
  @Volatile var initialized: Boolean = false
    private set

  @JvmStatic fun init() { initialized = true }
}
