/*
 * Runs a host against a local lobby and gets a join link so that a lobby session exists. Guest Gus
 * then joins, and the statistics handlers for connect and disconnect are called through the
 * launcher. The finally removes guests, disposes the project and stops the lobby even when a step
 * fails.
 */
package handlers

import com.intellij.cwm.plugin.statistics.CwmSessionStatisticsManager
import com.intellij.openapi.components.service
import com.intellij.standin.ClientSessions
import com.intellij.standin.Host
import com.intellij.standin.hostCall
import com.intellij.standin.openProject
import com.intellij.standin.performAction
import join.hostLobby
import join.stop
import join.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import java.nio.file.Files

class GuestStatisticsTest {
  /** The host tells a guest's statistics service of the guest: usage event, the lobby's clientConnected, the guest count. */
  @Test
  fun `a connected guest is reported to the lobby and counted, a disconnected one stops at a hidden string`() {
    val lobby = hostLobby()
    val project = openProject(Files.createTempDirectory("host").toString())
    try {
      // These answer the two prompts of GetJoinLink in order, and the link counts as ready once a
      // clipboard line appears.
      Host.answers.addAll(listOf("accept", "ok"))
      performAction(project, "GetJoinLink")
      waitFor("the link") { Host.shown.any { it.startsWith("clipboard: ") } }
      ClientSessions.addGuest("Gus")
      hostCall(project, "call:com.intellij.cwm.plugin.statistics.CwmGuestsConnectionStatisticsManager#onGuestConnected")
      // The guest count is polled rather than read once. The lobby's single session must then hold
      // one connection, of type DirectTcp.
      waitFor("the guest count") { project.service<CwmSessionStatisticsManager>().getCurrentGuestsCount() == 1 }
      assertEquals(listOf("DirectTcp"), lobby.sessions.values.single().connected.values.toList())
      // The disconnect reason is a hidden string (the table's packed blob is empty).
      assertThrows(StringIndexOutOfBoundsException::class.java) {
        hostCall(project, "call:com.intellij.cwm.plugin.statistics.CwmGuestsConnectionStatisticsManager#onGuestDisconnected")
      }
    }
    finally {
      ClientSessions.removeAllGuests()
      project.dispose()
      lobby.stop()
    }
  }
}
