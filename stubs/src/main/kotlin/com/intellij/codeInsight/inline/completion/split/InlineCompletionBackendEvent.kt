// Stand-in of the IDE host's events that the backend's inline completion sends to the frontend.
package com.intellij.codeInsight.inline.completion.split

import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId

sealed class InlineCompletionBackendEvent {
  data class Hide(val sessionId: InlineCompletionSessionId) : InlineCompletionBackendEvent()
}
