// Stand-in of the IDE host's suggestion as it travels to the frontend, signed with the editor's
// document version it was made for.
package com.intellij.codeInsight.inline.completion.split.rpc

data class SignedInlineCompletionSuggestionRpc(val text: String, val editorVersion: Long)
