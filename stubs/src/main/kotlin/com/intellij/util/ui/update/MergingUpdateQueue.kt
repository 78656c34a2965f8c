// Stand-in of the IDE host's merging update queue: updates run on the event thread; a newer update
// replaces a pending one of the same identity.
package com.intellij.util.ui.update

import com.intellij.openapi.Disposable
import com.intellij.openapi.application.ApplicationManager
import java.util.LinkedHashMap

class MergingUpdateQueue(val name: String, val mergingTimeSpan: Int, isActive: Boolean, modalityStateComponent: javax.swing.JComponent?,
                         parent: Disposable? = null) {
  private val pending = LinkedHashMap<Any, Update>()

  fun queue(update: Update) {
    val schedule = synchronized(pending) { pending.isEmpty().also { pending[update.identity] = update } }
    if (schedule) ApplicationManager.getApplication().invokeLater { flush() }
  }

  fun flush() {
    val updates = synchronized(pending) { pending.values.toList().also { pending.clear() } }
    updates.forEach { it.run() }
  }
}
