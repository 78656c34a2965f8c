// Stand-in of the host's editor-to-editor sync: the follower's caret and scroll position follow the
// lead editor's for as long as the lifetime lives.
package com.jetbrains.rdserver.editors

import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.rd.createNestedDisposable
import com.jetbrains.rd.util.lifetime.Lifetime

class EditorToEditorSynchronizer(private val lead: Editor, private val follower: Editor, private val lifetime: Lifetime) {
  fun install() {
    sync()
    lead.caretModel.addCaretListener(object : CaretListener {
      override fun caretPositionChanged(event: CaretEvent) = sync()
    }, lifetime.createNestedDisposable())
    val scroll: (Int) -> Unit = { sync() }
    lead.scrollingModel.addVisibleAreaListener(scroll)
    lifetime.onTermination { lead.scrollingModel.removeVisibleAreaListener(scroll) }
  }

  private fun sync() {
    follower.caretModel.moveToOffset(lead.caretModel.offset)
    follower.scrollingModel.scrollVertically(lead.scrollingModel.verticalScrollOffset)
  }

  fun dump(): String = "    $lead -> $follower"
}
