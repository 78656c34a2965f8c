// Stand-in of the IDE host's backend inline-completion handler of an editor: it keeps the
// editor's sessions, asks its provider for suggestions and tells the frontend what it hid.
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.openapi.editor.Editor
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asFlow
import java.util.concurrent.ConcurrentHashMap

class BackendInlineCompletionHandler(val editor: Editor, private val provider: (InlineCompletionRequest) -> List<String>) {
  val sessions: MutableMap<InlineCompletionSessionId, InlineCompletionSession> = ConcurrentHashMap()
  val events: MutableSharedFlow<InlineCompletionBackendEvent> = MutableSharedFlow(extraBufferCapacity = 16)

  /** Starts a session for [request] and gives the provider's suggestions. */
  fun invoke(request: InlineCompletionRequest, sessionId: InlineCompletionSessionId): Flow<InlineCompletionSuggestion> {
    sessions[sessionId] = InlineCompletionSession(sessionId, request)
    return provider(request).map { InlineCompletionSuggestion(it) }.asFlow()
  }

  fun hide(session: InlineCompletionSession, finishType: InlineCompletionUsageTracker.ShownEvents.FinishType) {
    session.isActive = false
    sessions.remove(session.id)
    events.tryEmit(InlineCompletionBackendEvent.Hide(session.id))
  }

  companion object {
    private val handlers = ConcurrentHashMap<Editor, BackendInlineCompletionHandler>()

    fun install(handler: BackendInlineCompletionHandler) { handlers[handler.editor] = handler }

    fun getOrNull(editor: Editor): BackendInlineCompletionHandler? = handlers[editor]
  }
}
