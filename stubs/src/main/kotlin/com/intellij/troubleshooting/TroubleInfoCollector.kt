// Stand-in of the IDE host's troubleshooting report part (extension point com.intellij.troubleInfoCollector).
package com.intellij.troubleshooting

import com.intellij.openapi.project.Project

interface TroubleInfoCollector {
  fun collectInfo(project: Project): String
}
