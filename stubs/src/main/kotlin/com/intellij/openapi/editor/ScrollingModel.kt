// Stand-in of the IDE host's scrolling model: the vertical scroll offset; listeners hear each change.
package com.intellij.openapi.editor

import java.util.concurrent.CopyOnWriteArrayList

class ScrollingModel {
  private val listeners = CopyOnWriteArrayList<(Int) -> Unit>()
  var verticalScrollOffset: Int = 0
    private set

  fun scrollVertically(offset: Int) {
    if (offset == verticalScrollOffset) return
    verticalScrollOffset = offset
    listeners.forEach { it(offset) }
  }

  fun addVisibleAreaListener(listener: (Int) -> Unit) { listeners.add(listener) }
  fun removeVisibleAreaListener(listener: (Int) -> Unit) { listeners.remove(listener) }
}
