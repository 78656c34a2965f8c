/*
 * Watches removals from a markup model and, once the tracked highlighter is removed, terminates
 * that highlighter's lifetime and then disposes the given disposable.
 */
package com.intellij.cwm.plugin.common.carets

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.ex.RangeHighlighterEx
import com.intellij.openapi.editor.impl.event.MarkupModelListener
import com.intellij.openapi.util.Disposer
import com.jetbrains.rd.util.lifetime.LifetimeDefinition

class ShowFromLocalCaretListener(
  private val trackedHighlighter: RangeHighlighterEx,
  private val highlighterLifetime: LifetimeDefinition,
  private val listenerDisposable: Disposable
) : MarkupModelListener {

  override fun afterRemoved(highlighter: RangeHighlighterEx) {
    // Removals of any other highlighter in the same markup model are ignored.
    if (highlighter == trackedHighlighter) {
      highlighterLifetime.terminate()
      Disposer.dispose(listenerDisposable)
    }
  }
}
