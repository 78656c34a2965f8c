// Stand-in of the IDE host's popup builder: keeps the settings the stand-in popup uses.
package com.intellij.openapi.ui.popup

import java.awt.event.KeyEvent
import javax.swing.JComponent

class ComponentPopupBuilder internal constructor(private val content: JComponent, private val preferredFocus: JComponent?) {
  private var keyEventHandler: ((KeyEvent) -> Boolean)? = null
  private val listeners = ArrayList<JBPopupListener>()

  fun setKeyEventHandler(handler: (KeyEvent) -> Boolean): ComponentPopupBuilder = apply { keyEventHandler = handler }
  fun addListener(listener: JBPopupListener): ComponentPopupBuilder = apply { listeners.add(listener) }
  /**
   * These setters ignore their argument here; in the host they set focus, outside-click
   * cancelling, resizing and moving.
   */
  fun setRequestFocus(requestFocus: Boolean): ComponentPopupBuilder = this
  fun setFocusable(focusable: Boolean): ComponentPopupBuilder = this
  fun setCancelOnClickOutside(cancel: Boolean): ComponentPopupBuilder = this
  fun setResizable(resizable: Boolean): ComponentPopupBuilder = this
  fun setMovable(movable: Boolean): ComponentPopupBuilder = this

  fun createPopup(): JBPopup = JBPopup(content, preferredFocus, keyEventHandler).also { p -> listeners.forEach { p.addListener(it) } }
}
