package com.intellij.cwm.plugin.session

import com.intellij.cwm.plugin.join.RdServerJoinLinkManager
import com.intellij.util.messages.Topic
import com.jetbrains.rd.platform.codeWithMe.connection.SessionEndedReason

/** Hears of the project's sessions: the lobby created one and its link is ready, or one ended. */
interface CodeWithMeSessionListener {
  fun sessionCreated(joinLinkData: RdServerJoinLinkManager.JoinLinkData) {}
  fun sessionEnded(reason: SessionEndedReason, joinLinkData: RdServerJoinLinkManager.JoinLinkData) {}

  companion object {
    @Topic.ProjectLevel
    val TOPIC: Topic<CodeWithMeSessionListener> = Topic(CodeWithMeSessionListener::class.java, Topic.BroadcastDirection.NONE)
  }
}
