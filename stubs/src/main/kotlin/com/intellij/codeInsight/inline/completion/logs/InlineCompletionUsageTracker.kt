// Stand-in of the IDE host's inline-completion usage log: the ways a shown suggestion ends.
package com.intellij.codeInsight.inline.completion.logs

object InlineCompletionUsageTracker {
  object ShownEvents {
    enum class FinishType { SELECTED, TYPED, ESCAPE_PRESSED, EDITOR_REMOVED, FOCUS_LOST, INVALIDATED, OTHER }
  }
}
