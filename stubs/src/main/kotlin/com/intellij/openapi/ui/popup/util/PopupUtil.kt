// Stand-in of the IDE host's popup helpers.
package com.intellij.openapi.ui.popup.util

import javax.swing.JComponent

object PopupUtil {
  /** The host lets such a list row grow to its content; a plain Swing renderer already does. */
  @JvmStatic fun configListRendererFlexibleHeight(component: JComponent) {}
}
