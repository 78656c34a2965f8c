// Stand-in of the host's rd model of a highlighter kind's registration properties.
package com.jetbrains.ide.model.highlighterRegistration

data class HighlighterProperties(val id: String, val isFrontendOnly: Boolean = false)
