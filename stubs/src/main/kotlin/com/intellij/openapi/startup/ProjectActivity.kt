// Stand-in of the IDE host's startup activities, run by the launcher after a project opens.
package com.intellij.openapi.startup

import com.intellij.openapi.project.Project

interface ProjectActivity {
  suspend fun execute(project: Project): Any?
}

interface StartupActivity {
  fun runActivity(project: Project)
  interface DumbAware : StartupActivity
  interface Background : StartupActivity
}
