// Stand-in of rd's process-wide overridable values: the last pushed value wins until popped.
package com.jetbrains.rd.util

import java.util.concurrent.CopyOnWriteArrayList

class Statics<T : Any> {
  fun push(value: T): AutoCloseable {
    stack.add(value)
    return AutoCloseable { stack.remove(value) }
  }

  companion object {
    private val stack = CopyOnWriteArrayList<Any>()
  }
}
