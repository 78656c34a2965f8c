// Stand-in of the IDE host's caret listener.
package com.intellij.openapi.editor.event

interface CaretListener {
  fun caretPositionChanged(event: CaretEvent) {}
  fun caretAdded(event: CaretEvent) {}
  fun caretRemoved(event: CaretEvent) {}
}
