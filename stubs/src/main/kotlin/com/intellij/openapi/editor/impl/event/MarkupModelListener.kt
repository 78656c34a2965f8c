// Stand-in of the IDE host's listener of an editor's markup model (highlighters added and removed).
package com.intellij.openapi.editor.impl.event

import com.intellij.openapi.editor.ex.RangeHighlighterEx
import java.util.EventListener

interface MarkupModelListener : EventListener {
  fun afterRemoved(highlighter: RangeHighlighterEx) {}
}
