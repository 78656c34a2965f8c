// Stand-in of the IDE host's selection listener.
package com.intellij.openapi.editor.event

interface SelectionListener {
  fun selectionChanged(e: SelectionEvent) {}
}
