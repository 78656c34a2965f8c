/*
 * Sets up a bare editor on a one-line document and installs a backend completion handler that
 * always offers "}". It registers the editor for an EditorId and then asks the remote API for a
 * suggestion twice. A request carrying the document's modification stamp gets the suggestion
 * signed with that stamp, and a request one higher gets null.
 */
package handlers

import com.intellij.codeInsight.inline.completion.backend.split.BackendInlineCompletionHandler
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.BackendInlineCompletionRemoteApi
import com.intellij.codeInsight.inline.completion.split.rpc.InlineCompletionRequestRpc
import com.intellij.codeInsight.inline.completion.split.rpc.SignedInlineCompletionSuggestionRpc
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.EditorImpl
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test

class InlineCompletionRemoteApiTest {
  /** The frontend asks for a suggestion: the editor's handler gives it, signed with the document version; an older version gets none. */
  @Test
  fun `the remote API gives the handler's suggestion for the current document version only`() {
    val editor = EditorImpl(DocumentImpl("fun main() {"), null, ClientId.localId)
    BackendInlineCompletionHandler.install(BackendInlineCompletionHandler(editor) { listOf("}") })
    val request = InlineCompletionRequestRpc(EditorId.register(editor), InlineCompletionSessionId(1))
    // The stamp is read before any request; it is a Long, while the API takes an Int, hence toInt.
    val version = editor.document.modificationStamp
    runBlocking {
      assertEquals(SignedInlineCompletionSuggestionRpc("}", version), BackendInlineCompletionRemoteApi.getInstance().getBackendSuggestion(request, version.toInt()))
      // A version that does not match the current stamp yields no suggestion.
      assertEquals(null, BackendInlineCompletionRemoteApi.getInstance().getBackendSuggestion(request, version.toInt() + 1))
    }
  }
}
