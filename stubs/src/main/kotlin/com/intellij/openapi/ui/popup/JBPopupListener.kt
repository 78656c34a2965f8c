// Stand-in of the IDE host's popup listener.
package com.intellij.openapi.ui.popup

interface JBPopupListener {
  fun beforeShown(event: LightweightWindowEvent) {}
  fun onClosed(event: LightweightWindowEvent) {}
}
