package com.intellij.cwm.plugin.common.toolbar

import com.intellij.openapi.ui.popup.JBPopupFactory
import java.awt.event.KeyEvent

// Hands key events to the user list while no child popup is visible
internal class CWMNewStartSessionPopupKeyHandler(private val popup: CWMNewStartSessionPopup) : (KeyEvent?) -> Boolean {
  override fun invoke(event: KeyEvent?): Boolean {
    val comp = popup.myUserList as CWMNewStartSessionPopup.MyList

    // List is not showing
    if (!comp.isShowing) return false

    val popups = JBPopupFactory.getInstance().getChildPopups(popup.popupWindow)
    if (popups.any { it.isVisible }) return false

    // Passing the event to the list component by calling processKeyEvent directly.
    comp.processKeyEvent(event!!)
    return true
  }
}
