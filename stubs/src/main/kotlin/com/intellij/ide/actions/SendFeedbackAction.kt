// Stand-in of the IDE host's feedback action: only the environment description it puts in a report.
package com.intellij.ide.actions

import com.intellij.openapi.project.Project

object SendFeedbackAction {
  @JvmStatic fun getDescription(project: Project?): String =
    "OS: ${System.getProperty("os.name")} ${System.getProperty("os.version")} (${System.getProperty("os.arch")})\n" +
    "Runtime: ${System.getProperty("java.vendor")} ${System.getProperty("java.version")}\n"
}
