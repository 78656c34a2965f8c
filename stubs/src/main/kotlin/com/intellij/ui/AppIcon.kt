// Stand-in of the IDE host's application icon: asking for attention is printed.
package com.intellij.ui

import com.intellij.openapi.project.Project
import com.intellij.standin.Host

class AppIcon private constructor() {
  fun requestAttention(project: Project?, critical: Boolean) = Host.show("attention", project?.name ?: "")

  companion object {
    private val INSTANCE = AppIcon()
    @JvmStatic fun getInstance(): AppIcon = INSTANCE
  }
}
