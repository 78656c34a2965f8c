package com.intellij.cwm.plugin.session

import com.intellij.cwm.plugin.join.RdServerJoinLinkManager
import com.intellij.util.messages.Topic

/** Hears of the project's sessions: the lobby created one and its link is ready. */
interface CodeWithMeSessionListener {
  fun sessionCreated(joinLinkData: RdServerJoinLinkManager.JoinLinkData) {}

  companion object {
    @Topic.ProjectLevel
    val TOPIC: Topic<CodeWithMeSessionListener> = Topic(CodeWithMeSessionListener::class.java, Topic.BroadcastDirection.NONE)
  }
}
