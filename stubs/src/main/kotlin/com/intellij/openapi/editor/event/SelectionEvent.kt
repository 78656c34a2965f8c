// Stand-in of the IDE host's selection event.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor

class SelectionEvent(val editor: Editor, val newStart: Int, val newEnd: Int)
