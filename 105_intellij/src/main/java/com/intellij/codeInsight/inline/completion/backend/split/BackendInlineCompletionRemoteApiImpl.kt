/*
 * Serves the backend side of the remote inline-completion API. Each of the four suspend entry
 * points wraps its work in logAndIgnoreExceptions, so a failure is logged and replaced by a
 * default value. Each one then resolves the editor, the alive session or the per-editor
 * BackendInlineCompletionHandler on the EDT, returning early with a trace message when one is
 * missing. Suggestion requests first wait on awaitPatchEngine, rebuild the request from RPC, check
 * the document stamp and return only the first suggestion. Trace messages are built from a
 * companion string table that is decoded lazily and cached per slot.
 */
package com.intellij.codeInsight.inline.completion.backend.split

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.InlineCompletionSuggestion
import com.intellij.codeInsight.inline.completion.logs.InlineCompletionUsageTracker
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.codeInsight.inline.completion.split.BackendInlineCompletionRemoteApi
import com.intellij.codeInsight.inline.completion.split.InlineCompletionBackendEvent
import com.intellij.codeInsight.inline.completion.split.InlineCompletionTooltipAction
import com.intellij.codeInsight.inline.completion.split.getAliveSessionWithIdOrNull
import com.intellij.codeInsight.inline.completion.split.rpc.InlineCompletionRequestRpc
import com.intellij.codeInsight.inline.completion.split.rpc.SignedInlineCompletionSuggestionRpc
import com.intellij.codeInsight.inline.completion.split.rpc.fromRpc
import com.intellij.codeInsight.inline.completion.split.rpc.toRpc
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionPlaces
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.CommonDataKeys
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.openapi.actionSystem.impl.SimpleDataContext
import com.intellij.openapi.application.EDT
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.trace
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.EditorId
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.jetbrains.rdserver.requests.awaitPatchEngine
import fleet.rpc.core.RpcFlow
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.firstOrNull
import kotlinx.coroutines.withContext
import org.jetbrains.concurrency.Promises

private class BackendInlineCompletionRemoteApiImpl : BackendInlineCompletionRemoteApi {
  override suspend fun getBackendSuggestion(
    requestRpc: InlineCompletionRequestRpc,
    expectedEditorVersion: Int
  ): SignedInlineCompletionSuggestionRpc? {
    // Any Throwable thrown here, including from awaitPatchEngine or the conversion, makes the
    // frontend receive null instead of an exception.
    return logAndIgnoreExceptions<SignedInlineCompletionSuggestionRpc?>(null) {
      // This wait finishes before the request is rebuilt, so the conversion and the version check
      // see the backend state only after it resumes.
      awaitPatchEngine()

      // Because logAndIgnoreExceptions is inline, this return null leaves getBackendSuggestion
      // itself, not just the lambda.
      val request = requestRpc.fromRpc() ?: run {
        LOG.trace {
          decryptString(1441901070 + 25978, 1441901070 + 32752, 127374403156246L.toInt()) +
          requestRpc +
          decryptString(1441901070 + 25979, -1441901070 - 44105, 127374403156246L.toInt())
        }
        return null
      }
      val sessionId = requestRpc.sessionId

      val editor = request.editor
      // A missing handler for the editor also ends the call with null, after a trace line.
      val handler = BackendInlineCompletionHandler.getOrNullLogging(editor) ?: return null

      // Only the flow is created on the EDT. firstOrNull collects it after withContext returns and
      // stops after the first element, so later suggestions are dropped. A null flow from a
      // version mismatch, or an empty flow, gives null.
      withContext(Dispatchers.EDT) {
        signedSuggestionChannel(
          request,
          expectedEditorVersion,
          handler,
          sessionId,
        )
      }?.firstOrNull()?.toRpc(request.editor)
    }
  }

  override suspend fun hideFromFrontend(
    editorId: EditorId,
    sessionId: InlineCompletionSessionId,
    finishType: InlineCompletionUsageTracker.ShownEvents.FinishType
  ) {
    // Unit is the fallback, so a failed hide only logs and the frontend gets no error.
    logAndIgnoreExceptions(Unit) {
      withContext(Dispatchers.EDT) {
        hideAction(editorId, sessionId, finishType)
      }
    }
  }

  /**
   * Runs a tooltip action chosen by the frontend against the backend session, with the same
   * logging fallback as hideFromFrontend.
   */
  override suspend fun invokeTooltipAction(editorId: EditorId, sessionId: InlineCompletionSessionId, action: InlineCompletionTooltipAction) {
    logAndIgnoreExceptions(Unit) {
      withContext(Dispatchers.EDT) {
        tooltipAction(editorId, sessionId, action)
      }
    }
  }

  override suspend fun getBackendEvents(editorId: EditorId): RpcFlow<InlineCompletionBackendEvent> {
    // On failure the frontend gets an empty event flow instead of an error.
    return logAndIgnoreExceptions(RpcFlow.Companion.empty<InlineCompletionBackendEvent>()) {
      withContext(Dispatchers.EDT) {
        backendEvents(editorId)
      }
    }
  }

  /**
   * The handler's suggestions for [request], or null when the frontend asked about another
   * version of the editor's document than the backend has.
   */
  private fun signedSuggestionChannel(
    request: InlineCompletionRequest,
    expectedEditorVersion: Int,
    handler: BackendInlineCompletionHandler,
    sessionId: InlineCompletionSessionId,
  ): Flow<InlineCompletionSuggestion>? {
    // The Int version is widened to Long before comparing. For example, expected 42 with stamp 42
    // proceeds, but stamp 43 means the document changed after the frontend sent the request, so no
    // suggestion is produced.
    if (request.editor.document.modificationStamp != expectedEditorVersion.toLong()) return null
    return handler.invoke(request, sessionId)
  }

  private fun hideAction(editorId: EditorId, sessionId: InlineCompletionSessionId, finishType: InlineCompletionUsageTracker.ShownEvents.FinishType) {
    val editor = editorId.findEditorOrNullLogging() ?: return
    // A session id that is no longer alive for this editor makes the call do nothing beyond a
    // trace line.
    val session = InlineCompletionSession.getAliveSessionWithIdOrNullLogging(editor, sessionId) ?: return
    BackendInlineCompletionHandler.getOrNullLogging(editor)?.hide(session, finishType)
  }

  private fun tooltipAction(editorId: EditorId, sessionId: InlineCompletionSessionId, action: InlineCompletionTooltipAction) {
    val editor = editorId.findEditorOrNullLogging() ?: return
    val session = InlineCompletionSession.getAliveSessionWithIdOrNullLogging(editor, sessionId) ?: return
    // An unknown action id is ignored without a trace.
    val anAction = ActionManager.getInstance().getAction(action.actionId) ?: return
    val dataContext = constructDataContextForAction(session)
    // The action runs directly with no presentation and the UNKNOWN place, using a context built
    // from the session rather than from UI focus.
    anAction.actionPerformed(AnActionEvent.createFromDataContext(ActionPlaces.UNKNOWN, null, dataContext))
  }

  private fun backendEvents(editorId: EditorId): RpcFlow<InlineCompletionBackendEvent> {
    val editor = editorId.findEditorOrNullLogging() ?: return RpcFlow.empty()
    val handler = BackendInlineCompletionHandler.getOrNullLogging(editor) ?: return RpcFlow.empty()
    // Wraps the handler's own events flow for transport. Each call wraps the same handler.events
    // for that editor.
    return RpcFlow(handler.events)
  }

  companion object {
    // XOR masks applied per character position while reading the encoded string table
    private val SEGMENT_MASKS = intArrayOf(30, 59, 120, 72, 18, 37, 126)

    // Offsets selected by the first character of an encoded string
    private val STRING_KEY_TABLE = intArrayOf(
      192, 208, 37, 246, 191, 89, 76, 68, 173, 104, 140, 185, 77, 60, 80, 39,
      84, 20, 159, 26, 162, 51, 75, 61, 180, 55, 184, 199, 17, 30, 5, 124,
      144, 252, 174, 228, 152, 34, 28, 138, 229, 82, 111, 146, 117, 130, 105, 70,
      3, 178, 71, 155, 123, 29, 114, 49, 211, 236, 66, 136, 241, 119, 156, 171,
      16, 100, 181, 129, 230, 170, 142, 234, 179, 127, 87, 93, 128, 102, 6, 85,
      245, 163, 240, 9, 33, 254, 106, 67, 0, 73, 108, 200, 187, 121, 233, 153,
      189, 45, 139, 21, 158, 48, 56, 213, 41, 133, 216, 235, 18, 202, 143, 72,
      214, 147, 65, 169, 249, 186, 255, 154, 219, 183, 132, 238, 53, 31, 99, 50,
      239, 64, 176, 172, 14, 101, 204, 1, 205, 217, 218, 206, 167, 112, 15, 237,
      253, 107, 149, 201, 54, 196, 222, 78, 40, 22, 247, 110, 19, 197, 193, 91,
      90, 242, 148, 47, 97, 198, 115, 250, 98, 32, 215, 10, 74, 59, 203, 131,
      35, 223, 58, 248, 166, 43, 27, 175, 46, 251, 244, 160, 86, 95, 227, 2,
      165, 151, 195, 212, 24, 4, 232, 109, 7, 231, 57, 63, 62, 182, 135, 157,
      118, 225, 52, 126, 92, 81, 116, 79, 120, 94, 168, 164, 224, 11, 13, 122,
      23, 83, 113, 209, 44, 42, 243, 177, 150, 141, 194, 220, 210, 69, 12, 207,
      88, 8, 103, 25, 125, 221, 134, 226, 137, 188, 38, 96, 190, 145, 161, 36,
    )

    /**
     * Built lazily, so the table is filled on the first decryptString call rather than when the
     * class loads.
     */
    private val ENCRYPTED_STRINGS: Array<String?> by lazy { buildEncryptedStrings() }

    /**
     * Decoded results are cached by slot. It has the same size as the encoded table, so every slot
     * computed in decryptString must fall in 0 to 9.
     */
    private val DECRYPTED_STRINGS = arrayOfNulls<String>(10)

    @JvmStatic
    private val LOG = Logger.getInstance(BackendInlineCompletionRemoteApiImpl::class.java)

    /**
     * The second segment is written starting at the slot count returned by the first, so both
     * segments share one array in order.
     */
    private fun buildEncryptedStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(10)
      val count = readStringSegment("", 28, 117, strings, 0)
      readStringSegment("", 41, 121, strings, count)
      return strings
    }

    // Reads length-prefixed entries from one encoded segment into the table, returns the next free slot
    private fun readStringSegment(data: String, firstLength: Int, segmentKey: Int, target: Array<String?>, start: Int): Int {
      // Entries are read one after another. The first has length firstLength, and each later
      // entry's length is the code of the single character just before it.
      var count = start
      var length = firstLength
      var position = 0
      while (true) {
        val chars = data.substring(position, position + length).toCharArray()
        for (index in chars.indices) {
          // The mask index wraps every seven characters, so character 7 uses the same mask as
          // character 0.
          chars[index] = (chars[index].code xor (segmentKey xor SEGMENT_MASKS[index % 7])).toChar()
        }
        target[count++] = String(chars).intern()
        position += length
        if (position >= data.length) {
          return count
        }
        // The length character is consumed here and is not itself decoded or stored.
        length = data[position].code
        position++
      }
    }

    // Decodes a table entry on first use and caches the result
    private fun decryptString(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits of the mixed value select the slot.
      val slot = (index xor key xor 0xffffb69e.toInt()) and 0xffff
      if (DECRYPTED_STRINGS[slot] == null) {
        val chars = ENCRYPTED_STRINGS[slot]!!.toCharArray()
        // The low byte of the first encoded character picks the offset used for both key bytes.
        val offset = STRING_KEY_TABLE[chars[0].code and 0xff]
        val mixed = seed xor key
        // The key takes the low byte of seed xor key, minus the offset, wrapped into 0 to 255. For
        // example, a low byte of 10 with offset 30 gives -20, which becomes 236.
        var evenKey = (mixed and 0xff) - offset
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd-position key comes from the second byte of the mixed value in the same way.
        var oddKey = ((mixed and 0xffff) ushr 8) - offset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by three bits within a byte and then mixed with the
            // character just decoded. Each even-position character therefore depends on the
            // earlier even ones.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Later calls with the same slot return this cached string without decoding again.
        DECRYPTED_STRINGS[slot] = String(chars).intern()
      }
      return DECRYPTED_STRINGS[slot]!!
    }
  }

  /**
   * Gives the invoked action the project, editor and PSI file taken from the session's original
   * request.
   */
  private fun constructDataContextForAction(session: InlineCompletionSession): DataContext {
    return SimpleDataContext.builder()
      .add(CommonDataKeys.PROJECT, session.request.file.project)
      .add(CommonDataKeys.EDITOR, session.request.editor)
      .add(CommonDataKeys.PSI_FILE, session.request.file)
      .build()
  }

  /**
   * Like the other ...Logging helpers below, this turns a failed lookup into null plus a trace
   * line, which lets callers bail out with the elvis operator.
   */
  private fun EditorId.findEditorOrNullLogging(): Editor? {
    return findEditorOrNull() ?: run {
      LOG.trace { decryptString(1758435120 - 33622, -1758435120 + 30484, 63327534359873L.toInt()) + this }
      return null
    }
  }

  private fun InlineCompletionSession.Companion.getAliveSessionWithIdOrNullLogging(editor: Editor, sessionId: InlineCompletionSessionId): InlineCompletionSession? {
    return getAliveSessionWithIdOrNull(editor, sessionId) ?: run {
      LOG.trace {
        decryptString(1606000710 - 30337, 1606000710 - 32034, 108107015823197L.toInt()) +
        sessionId +
        decryptString(1606000710 - 30338, -1606000710 + 16798, 108107015823197L.toInt()) +
        editor
      }
      return null
    }
  }

  private fun BackendInlineCompletionHandler.Companion.getOrNullLogging(editor: Editor): BackendInlineCompletionHandler? {
    return getOrNull(editor) ?: run {
      // Traces the editor whose handler lookup returned null.
      LOG.trace { decryptString(-1484105610 + 20553, 1484105610 - 24430, 124495406112297L.toInt()) + editor }
      return null
    }
  }

  /**
   * Inline, so return statements in block leave the calling method. Every Throwable is caught,
   * handed to Promises.errorIfNotMessage with this class's logger, and replaced by defaultValue.
   */
  private inline fun <T> logAndIgnoreExceptions(defaultValue: T, block: () -> T): T {
    return try {
      block()
    }
    catch (t: Throwable) {
      Promises.errorIfNotMessage(LOG, t)
      defaultValue
    }
  }
}
