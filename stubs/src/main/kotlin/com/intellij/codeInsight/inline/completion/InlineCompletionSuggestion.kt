// Stand-in of the IDE host's inline-completion suggestion: the text to insert.
package com.intellij.codeInsight.inline.completion

data class InlineCompletionSuggestion(val text: String)
