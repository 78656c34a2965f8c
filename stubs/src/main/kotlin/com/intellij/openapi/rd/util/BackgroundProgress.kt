// Stand-in of the IDE host's background tasks under a progress indicator, bound to a lifetime:
// the title is printed ("[progress] ...") and the task runs on a pooled thread.
package com.intellij.openapi.rd.util

import com.intellij.openapi.progress.ProgressIndicator
import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.threading.coroutines.coroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async

fun <T> Lifetime.startUnderBackgroundProgressAsync(title: String,
                                                   canBeCancelled: Boolean = true,
                                                   isIndeterminate: Boolean = true,
                                                   project: Project? = null,
                                                   action: suspend ProgressCoroutineScope.() -> T): Deferred<T> {
  Host.show("progress", title)
  Host.backgroundTasks.incrementAndGet()
  return coroutineScope.async(Dispatchers.IO) {
    try {
      ProgressCoroutineScope(this, ProgressIndicator()).action()
    }
    catch (e: Throwable) {
      Host.show("progress", "$title failed: $e")
      throw e
    }
    finally {
      Host.backgroundTasks.decrementAndGet()
    }
  }
}
