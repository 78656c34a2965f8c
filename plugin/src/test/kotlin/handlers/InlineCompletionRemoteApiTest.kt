package handlers

import com.intellij.codeInsight.inline.completion.backend.split.BackendInlineCompletionHandler
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.BackendInlineCompletionRemoteApi
import com.intellij.codeInsight.inline.completion.split.rpc.InlineCompletionRequestRpc
import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.editor.impl.DocumentImpl
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.EditorImpl
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test

class InlineCompletionRemoteApiTest {
  /** The frontend asks for a suggestion; the remote API stops at its hidden-string table, before the handler is asked. */
  @Test
  fun `the remote API stops at its hidden strings before it reaches the handler`() {
    val editor = EditorImpl(DocumentImpl("fun main() {"), null, ClientId.localId)
    var asked = 0
    BackendInlineCompletionHandler.install(BackendInlineCompletionHandler(editor) { asked++; listOf("}") })
    val request = InlineCompletionRequestRpc(EditorId.register(editor), InlineCompletionSessionId(1))
    val error = assertThrows(ExceptionInInitializerError::class.java) {
      runBlocking { BackendInlineCompletionRemoteApi.getInstance().getBackendSuggestion(request, 0) }
    }
    assertEquals(StringIndexOutOfBoundsException::class.java, error.cause!!.javaClass)
    assertEquals(0, asked)
  }
}
