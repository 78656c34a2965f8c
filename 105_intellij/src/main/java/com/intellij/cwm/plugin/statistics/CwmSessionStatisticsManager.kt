/*
 * Keeps two atomic counters for a project. sessionCreated counts a session and zeroes the guest
 * count, the guest calls move that count up or down, and sessionEnded logs the count and resets
 * it.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.cwm.plugin.join.JoinLinkData
import com.intellij.openapi.components.Service
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.rd.platform.codeWithMe.connection.SessionEndedReason
import java.util.concurrent.atomic.AtomicInteger

/**
 * Counts a project's shared sessions and the guests connected to the current one.
 */
@Service(Service.Level.PROJECT)
class CwmSessionStatisticsManager(private val project: Project) {
  private val sessions = AtomicInteger()
  private val guests = AtomicInteger()

  val sessionsCount: Int get() = sessions.get()

  fun getCurrentGuestsCount(): Int = guests.get()

  fun sessionCreated(joinLinkData: JoinLinkData) {
    val count = sessions.incrementAndGet()
    // Each new session starts from zero guests, even if the previous session never passed through
    // sessionEnded.
    guests.set(0)
    LOG.info("Session ${joinLinkData.sessionId} created in $project (sessions: $count)")
  }

  fun sessionEnded(reason: SessionEndedReason, joinLinkData: JoinLinkData) {
    LOG.info("Session ${joinLinkData.sessionId} ended in $project: $reason (guests then: ${guests.getAndSet(0)})")
  }

  fun guestConnected() {
    guests.incrementAndGet()
  }

  fun guestDisconnected() {
    // The count is clamped at zero, so a disconnect with no counted guest (for example, after a
    // reset) leaves 0 rather than -1.
    guests.updateAndGet { if (it > 0) it - 1 else 0 }
  }

  companion object {
    private val LOG = logger<CwmSessionStatisticsManager>()
  }
}
