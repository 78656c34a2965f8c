// Stand-in of the IDE host's About popup (the host's own action "About"): shows the lines of
// the com.intellij.aboutPopupDescriptionProvider extensions.
package com.intellij.ide.actions

import com.intellij.ide.AboutPopupDescriptionProvider
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.extensions.ExtensionPointName
import com.intellij.standin.Host

class AboutAction : AnAction("About") {
  override fun actionPerformed(e: AnActionEvent) {
    val lines = ExtensionPointName<AboutPopupDescriptionProvider>("com.intellij.aboutPopupDescriptionProvider")
      .extensionList.mapNotNull { it.getDescription() }
    Host.show("about", lines.joinToString(" | "))
  }
}
