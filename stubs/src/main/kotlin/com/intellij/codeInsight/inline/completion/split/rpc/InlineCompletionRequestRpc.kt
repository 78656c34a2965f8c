// Stand-in of the IDE host's inline-completion request as it travels from the frontend.
package com.intellij.codeInsight.inline.completion.split.rpc

import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.openapi.editor.impl.EditorId

data class InlineCompletionRequestRpc(val editorId: EditorId, val sessionId: InlineCompletionSessionId)
