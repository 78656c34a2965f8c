// Stand-in of the IDE host's inline-completion session: one request in one editor, alive until hidden.
package com.intellij.codeInsight.inline.completion.session

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest

class InlineCompletionSession(val id: InlineCompletionSessionId, val request: InlineCompletionRequest) {
  @Volatile var isActive: Boolean = true

  companion object
}
