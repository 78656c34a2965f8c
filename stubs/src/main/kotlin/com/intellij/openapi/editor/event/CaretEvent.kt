// Stand-in of the IDE host's caret event.
package com.intellij.openapi.editor.event

import com.intellij.openapi.editor.Editor

class CaretEvent(val editor: Editor, val oldOffset: Int, val newOffset: Int)
