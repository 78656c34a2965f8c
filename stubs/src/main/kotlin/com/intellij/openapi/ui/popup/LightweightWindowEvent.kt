// Stand-in of the IDE host's popup event.
package com.intellij.openapi.ui.popup

class LightweightWindowEvent(val asPopup: JBPopup, val isOk: Boolean = false)
