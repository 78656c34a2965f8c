// Stand-in of the IDE host's range highlighter with an id.
package com.intellij.openapi.editor.ex

import com.intellij.openapi.editor.markup.RangeHighlighter

interface RangeHighlighterEx : RangeHighlighter, RangeMarkerEx
