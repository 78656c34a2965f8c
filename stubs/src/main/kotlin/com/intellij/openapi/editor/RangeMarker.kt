// Stand-in of the IDE host's range marker: a range of a document that follows its edits.
package com.intellij.openapi.editor

interface RangeMarker {
  val startOffset: Int
  val endOffset: Int
  val isGreedyToLeft: Boolean
  val isGreedyToRight: Boolean
}
