// Stand-in of the IDE host's conversions of inline-completion requests and suggestions for RPC.
@file:JvmName("InlineCompletionRpc")
package com.intellij.codeInsight.inline.completion.split.rpc

import com.intellij.codeInsight.inline.completion.InlineCompletionRequest
import com.intellij.codeInsight.inline.completion.InlineCompletionSuggestion
import com.intellij.openapi.editor.Editor
import com.intellij.openapi.editor.impl.findEditorOrNull
import com.intellij.psi.PsiFile

/** The request in the editor the id names, or null when that editor is gone. */
fun InlineCompletionRequestRpc.fromRpc(): InlineCompletionRequest? =
  editorId.findEditorOrNull()?.let { InlineCompletionRequest(it, PsiFile(it.project, it.document)) }

fun InlineCompletionSuggestion.toRpc(editor: Editor): SignedInlineCompletionSuggestionRpc =
  SignedInlineCompletionSuggestionRpc(text, editor.document.modificationStamp)
