// Stand-in of the IDE host's editor ids, by which the frontend names a backend editor.
package com.intellij.openapi.editor.impl

import com.intellij.openapi.editor.Editor
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

data class EditorId(val id: Int) {
  companion object {
    private val next = AtomicInteger()
    private val editors = ConcurrentHashMap<EditorId, Editor>()

    /** Gives [editor] an id; the editor stays known under it until [forget]. */
    fun register(editor: Editor): EditorId = EditorId(next.incrementAndGet()).also { editors[it] = editor }
    fun forget(id: EditorId) { editors.remove(id) }
    internal fun find(id: EditorId): Editor? = editors[id]
  }
}

fun EditorId.findEditorOrNull(): Editor? = EditorId.find(this)
