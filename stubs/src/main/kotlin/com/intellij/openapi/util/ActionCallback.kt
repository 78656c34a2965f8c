// Stand-in of the IDE host's callback of a UI action: done or rejected, with runnables for then.
package com.intellij.openapi.util

import java.util.concurrent.CopyOnWriteArrayList

open class ActionCallback {
  private val whenProcessed = CopyOnWriteArrayList<Runnable>()
  @Volatile var isProcessed: Boolean = false
    private set

  fun setDone(): ActionCallback = processed()
  fun setRejected(): ActionCallback = processed()

  private fun processed(): ActionCallback {
    if (isProcessed) return this
    isProcessed = true
    whenProcessed.forEach { it.run() }
    return this
  }

  fun doWhenProcessed(runnable: Runnable): ActionCallback {
    if (isProcessed) runnable.run() else whenProcessed.add(runnable)
    return this
  }

  companion object {
    @JvmField val DONE: ActionCallback = ActionCallback().setDone()
  }
}
