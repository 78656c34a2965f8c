// Stand-in of the IDE host's project view listener (project topic).
package com.intellij.ide.projectView.impl

import com.intellij.util.messages.Topic

interface ProjectViewListener {
  fun paneShown(current: AbstractProjectViewPane, previous: AbstractProjectViewPane?) {}

  companion object {
    @JvmField val TOPIC: Topic<ProjectViewListener> = Topic(ProjectViewListener::class.java)
  }
}
