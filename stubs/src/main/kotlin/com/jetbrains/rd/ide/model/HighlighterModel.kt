// Stand-in of the host's rd model of a highlighter sent to a client.
package com.jetbrains.rd.ide.model

import com.jetbrains.ide.model.highlighterRegistration.HighlighterProperties

open class HighlighterModel(val layer: Int, val isGreedyToLeft: Boolean, val isGreedyToRight: Boolean, val id: Long,
                            val properties: HighlighterProperties, val start: Int, val end: Int)
