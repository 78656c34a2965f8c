// Stand-in of the IDE host's selection model: one selected range; listeners hear each change.
package com.intellij.openapi.editor

import com.intellij.openapi.Disposable
import com.intellij.openapi.editor.event.SelectionEvent
import com.intellij.openapi.editor.event.SelectionListener
import com.intellij.openapi.util.Disposer
import java.util.concurrent.CopyOnWriteArrayList

class SelectionModel(private val editor: Editor) {
  private val listeners = CopyOnWriteArrayList<SelectionListener>()
  var selectionStart: Int = 0
    private set
  var selectionEnd: Int = 0
    private set

  fun setSelection(start: Int, end: Int) {
    if (start == selectionStart && end == selectionEnd) return
    selectionStart = start
    selectionEnd = end
    listeners.forEach { it.selectionChanged(SelectionEvent(editor, start, end)) }
  }

  /**
   * Unlike the real model, no removeSelectionListener exists, so a listener added without a
   * disposable stays forever.
   */
  fun addSelectionListener(listener: SelectionListener) { listeners.add(listener) }
  fun addSelectionListener(listener: SelectionListener, parentDisposable: Disposable) {
    listeners.add(listener)
    Disposer.register(parentDisposable, Disposable { listeners.remove(listener) })
  }
}
