// Stand-in of the IDE host's remote API through which the frontend asks the backend for inline
// completion; the host's RPC layer reaches the implementation registered in plugin.xml as
// com.intellij.platform.rpc.backend.remoteApi.
package com.intellij.codeInsight.inline.completion.split

import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.rpc.InlineCompletionRequestRpc
import com.intellij.codeInsight.inline.completion.split.rpc.SignedInlineCompletionSuggestionRpc
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.extensions.ExtensionPointName
import fleet.rpc.core.RpcFlow

/**
 * Stub of the host's remote API for inline completion. Here getInstance takes the first extension
 * of that point that implements the interface, and throws when there is none.
 */
interface BackendInlineCompletionRemoteApi {
  suspend fun getBackendSuggestion(requestRpc: InlineCompletionRequestRpc, expectedEditorVersion: Int): SignedInlineCompletionSuggestionRpc?
  suspend fun hideFromFrontend(editorId: EditorId, sessionId: InlineCompletionSessionId,
                               finishType: InlineCompletionUsageTracker.ShownEvents.FinishType)
  suspend fun invokeTooltipAction(editorId: EditorId, sessionId: InlineCompletionSessionId, action: InlineCompletionTooltipAction)
  suspend fun getBackendEvents(editorId: EditorId): RpcFlow<InlineCompletionBackendEvent>

  companion object {
    private val EP = ExtensionPointName<Any>("com.intellij.platform.rpc.backend.remoteApi")
    suspend fun getInstance(): BackendInlineCompletionRemoteApi = EP.extensionList.filterIsInstance<BackendInlineCompletionRemoteApi>().first()
  }
}
