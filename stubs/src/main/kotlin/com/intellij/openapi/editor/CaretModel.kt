// Stand-in of the IDE host's caret model: one caret at an offset; listeners hear each move.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.CaretEvent
import com.intellij.openapi.editor.event.CaretListener
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class CaretModel(private val editor: Editor) {
  private val listeners = CopyOnWriteArrayList<CaretListener>()
  @Volatile var offset: Int = 0
    private set

  /**
   * Only caretPositionChanged is sent; the real multi-caret model also sends caretAdded and
   * caretRemoved.
   */
  fun moveToOffset(newOffset: Int) {
    val old = offset
    if (old == newOffset) return
    offset = newOffset
    listeners.forEach { it.caretPositionChanged(CaretEvent(editor, old, newOffset)) }
  }

  fun addCaretListener(listener: CaretListener) { listeners.add(listener) }
  fun addCaretListener(listener: CaretListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
  }
  fun removeCaretListener(listener: CaretListener) { listeners.remove(listener) }
}
