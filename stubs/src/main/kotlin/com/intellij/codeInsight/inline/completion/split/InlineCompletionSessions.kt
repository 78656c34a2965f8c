// Stand-in of the IDE host's lookup of an editor's alive inline-completion session by id.
@file:JvmName("InlineCompletionSessions")
package com.intellij.codeInsight.inline.completion.split

import com.intellij.codeInsight.inline.completion.backend.split.BackendInlineCompletionHandler
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSession
import com.intellij.codeInsight.inline.completion.session.InlineCompletionSessionId
import com.intellij.openapi.editor.Editor

fun InlineCompletionSession.Companion.getAliveSessionWithIdOrNull(editor: Editor, sessionId: InlineCompletionSessionId): InlineCompletionSession? =
  BackendInlineCompletionHandler.getOrNull(editor)?.sessions?.get(sessionId)?.takeIf { it.isActive }
