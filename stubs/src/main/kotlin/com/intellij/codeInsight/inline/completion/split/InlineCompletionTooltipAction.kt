// Stand-in of the IDE host's inline-completion tooltip actions: an action id the backend runs.
package com.intellij.codeInsight.inline.completion.split

data class InlineCompletionTooltipAction(val actionId: String)
