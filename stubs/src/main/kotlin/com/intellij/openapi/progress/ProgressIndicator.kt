// Stand-in of the IDE host's progress indicator: the progress texts are printed ("[progress] ...").
package com.intellij.openapi.progress

import com.intellij.standin.Host

open class ProgressIndicator {
  var text: String? = null
    set(value) {
      field = value
      if (value != null) Host.show("progress", value)
    }
  var text2: String? = null
  var fraction: Double = 0.0
  var isIndeterminate: Boolean = true
  @Volatile var isCanceled: Boolean = false
    private set

  fun cancel() { isCanceled = true }
  fun checkCanceled() { if (isCanceled) throw ProcessCanceledException() }
}
