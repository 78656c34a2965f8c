// Stand-in of the IDE host's balloon: shown by its layout, hidden once.
package com.intellij.openapi.ui.popup

class Balloon(private val onShow: () -> Unit) {
  var isDisposed: Boolean = false
    private set

  fun show() { if (!isDisposed) onShow() }
  fun hide() { isDisposed = true }
}
