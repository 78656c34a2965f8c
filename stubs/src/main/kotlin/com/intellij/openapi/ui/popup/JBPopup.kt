// Stand-in of the IDE host's popup. Headless (tests, the launcher by default) it is not put on the
// screen: showing it prints its texts ("[popup] ...") and keeps it as shown. With a display (e.g.
// under Xvfb) it is a plain undecorated window with the content, so it can be looked at.
package com.intellij.openapi.ui.popup

import com.intellij.openapi.Disposable
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.standin.Host
import com.intellij.standin.describe
import java.awt.Component
import java.awt.GraphicsEnvironment
import java.awt.KeyEventDispatcher
import java.awt.KeyboardFocusManager
import java.awt.event.InputEvent
import java.awt.event.KeyEvent
import java.util.concurrent.CopyOnWriteArrayList
import javax.swing.JComponent
import javax.swing.JWindow
import javax.swing.SwingUtilities

open class JBPopup internal constructor(val content: JComponent,
                                        private val preferredFocusedComponent: JComponent?,
                                        private val keyEventHandler: ((KeyEvent) -> Boolean)?) : Disposable {
  private val listeners = CopyOnWriteArrayList<JBPopupListener>()
  private var window: JWindow? = null
  private var keyDispatcher: KeyEventDispatcher? = null
  internal var owner: Component? = null
    private set

  var isVisible: Boolean = false
    private set
  var isDisposed: Boolean = false
    private set

  fun addListener(listener: JBPopupListener) { listeners.add(listener) }

  fun showInBestPositionFor(dataContext: DataContext) = show(null)
  fun showUnderneathOf(component: Component) = show(component)
  fun showInCenterOf(component: Component) = show(component)
  fun showInFocusCenter() = show(null)

  private fun show(owner: Component?) {
    check(!isDisposed) { "The popup is disposed" }
    this.owner = owner
    listeners.forEach { it.beforeShown(LightweightWindowEvent(this)) }
    isVisible = true
    JBPopupFactory.shown.add(this)
    Host.show("popup", describe(content))
    if (GraphicsEnvironment.isHeadless()) return
    window = JWindow().apply {
      contentPane.add(content)
      pack()
      if (owner != null && owner.isShowing) setLocationRelativeTo(owner) else setLocationRelativeTo(null)
      isVisible = true
    }
    preferredFocusedComponent?.requestFocusInWindow()
    keyEventHandler?.let { handler ->
      keyDispatcher = KeyEventDispatcher { e -> isVisible && SwingUtilities.isDescendingFrom(e.component, window) && handler(e) }
        .also { KeyboardFocusManager.getCurrentKeyboardFocusManager().addKeyEventDispatcher(it) }
    }
  }

  /** Gives the key to the popup's handler, as the host does for a key pressed while it is open. */
  fun dispatchKeyEvent(e: KeyEvent): Boolean = isVisible && keyEventHandler?.invoke(e) == true

  fun pack(width: Boolean, height: Boolean) {
    window?.pack()
  }

  fun cancel() = close(false)

  fun closeOk(e: InputEvent?) = close(true)

  private fun close(ok: Boolean) {
    if (!isVisible) return
    isVisible = false
    JBPopupFactory.shown.remove(this)
    keyDispatcher?.let { KeyboardFocusManager.getCurrentKeyboardFocusManager().removeKeyEventDispatcher(it) }
    window?.dispose()
    window = null
    Host.show("popup", "closed")
    listeners.forEach { it.onClosed(LightweightWindowEvent(this, ok)) }
    dispose()
  }

  override fun dispose() {
    if (isVisible) cancel()
    isDisposed = true
  }
}
