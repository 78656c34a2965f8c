// Stand-in of the IDE host's range highlighter: a marked range with a layer and a gutter renderer.
package com.intellij.openapi.editor.markup

import com.intellij.openapi.editor.RangeMarker

interface RangeHighlighter : RangeMarker {
  val layer: Int
  val lineMarkerRenderer: LineMarkerRenderer?
  val isThinErrorStripeMark: Boolean
}
