package com.intellij.cwm.plugin.common.carets

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import kotlin.jvm.internal.Ref

internal class FindRemoteCaretLambda(
  private val h: Ref.ObjectRef<RangeHighlighterEx>
) : (RangeHighlighterEx) -> Boolean {

  // Remembers the first shown remote caret highlighter; returning false stops further processing.
  override fun invoke(ex: RangeHighlighterEx): Boolean {
    val impl = ex.customRenderer
    if (impl !is RemoteCaretHighlighterRenderer) return true
    if (!impl.shouldShow()) return true
    h.element = ex
    return false
  }
}
