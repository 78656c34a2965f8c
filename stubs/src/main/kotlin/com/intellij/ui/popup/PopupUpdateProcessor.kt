// Stand-in of the IDE host's updater of a popup that follows the selection.
package com.intellij.ui.popup

import com.intellij.openapi.project.Project
import com.intellij.psi.PsiElement

open class PopupUpdateProcessor(val project: Project) {
  open fun updatePopup(element: Any?) {}
}
