package connection

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.ui.AccessNotification
import com.intellij.cwm.plugin.connection.CwmConnectionManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.standin.ClientSessions
import com.intellij.standin.Host
import com.intellij.standin.joinAsGuest
import com.intellij.standin.lobby.LobbyServer
import com.intellij.standin.onEdt
import com.intellij.standin.openProject
import com.intellij.standin.performAction
import com.jetbrains.codeWithMe.lobby.SessionToken
import com.jetbrains.rdserver.startup.RdServerDirectConnectionsListener
import com.jetbrains.rdserver.startup.SecureClientData
import join.hostLobby
import join.stop
import join.waitFor
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.ExecutionException

/** Guests join the session through its link (the launcher's join:<name> step) and the host's connection manager decides. */
class GuestAdmissionTest {
  /**
   * These are all the properties a test may set. close clears every one, so one test's mode does
   * not carry into the next.
   */
  private val settings = listOf("standin.unattended", "standin.unattended.guests", "standin.acceptTimeoutMs")
  private lateinit var project: Project
  private lateinit var lobby: LobbyServer

  /**
   * lobby and project are lateinit, so this cleanup expects startSession to have run in the test.
   */
  @AfterEach fun close() {
    ClientSessions.removeAllGuests()
    onEdt { project.dispose() }
    lobby.stop()
    settings.forEach { System.clearProperty(it) }
  }

  private fun startSession() {
    lobby = hostLobby()
    // Keeps an unanswered join's wait short. The repeated join of Bob ends through this timeout.
    System.setProperty("standin.acceptTimeoutMs", "1500")
    project = openProject(Files.createTempDirectory("host").toString())
    // These two answers are consumed while the join link is obtained. Each test queues its own
    // answers after them.
    Host.answers.addAll(listOf("accept", "ok"))
    performAction(project, "GetJoinLink")
    // The session counts as ready once the lobby holds one and the link has been copied to the
    // clipboard.
    waitFor("the session") { lobby.sessions.isNotEmpty() && Host.shown.any { it.startsWith("clipboard:") } }
  }

  private fun unattended(vararg guests: String) {
    System.setProperty("standin.unattended", "true")
    System.setProperty("standin.unattended.guests", guests.joinToString(","))
  }

  /**
   * Takes the latest recorded decision, so a guest who joins twice is judged by the second
   * attempt. For example, "guest: Bob: Declined" gives "Declined".
   */
  private fun decision(name: String) = Host.shown.last { it.startsWith("guest: $name: ") }.substringAfter("$name: ")

  /**
   * Counts the join dialogs shown for this name; 0 means the host was never asked.
   */
  private fun asked(name: String) = Host.shown.count { it.startsWith("dialog: Guest Wants to Join: $name wants to join") }

  @Test fun `an attended host is asked about each guest, and asking again about a declined one stops in removeDialog's hidden strings`() {
    startSession()
    Host.answers.addAll(listOf("accept", "decline"))
    joinAsGuest("Alice")
    joinAsGuest("Bob")
    assertEquals("Accepted" to 1, decision("Alice") to asked("Alice"))
    assertEquals("Declined" to 1, decision("Bob") to asked("Bob"))

    // Removing the answered dialog needs a hidden string: Bob's dialog stays, and the next question about him fails.
    joinAsGuest("Bob")
    // The count stays at 1, so the second join of Bob showed no new dialog.
    assertEquals("no decision (java.util.concurrent.TimeoutException)" to 1, decision("Bob") to asked("Bob"))
    assertTrue(ClientId("Guest-Bob") in AccessNotification.getCurrentlyVisibleDialogs())
    val failure = runCatching { AccessNotification.removeDialog(ClientId("Guest-Bob")) }.exceptionOrNull()
    assertTrue(failure is StringIndexOutOfBoundsException && failure.stackTrace.any { it.methodName == "unpackStrings" }, failure.toString())
  }

  @Test fun `an unattended host accepts the guests it lists within the limit without asking, and an unknown session is refused`() {
    startSession()
    unattended("Carol")
    joinAsGuest("Carol")
    assertEquals("Accepted" to 0, decision("Carol") to asked("Carol"))

    val port = lobby.sessions.values.single().request["directLinkPort"].toString().toInt()
    // A direct connect with a token that is not the session's fails. get() delivers that failure
    // wrapped in an ExecutionException.
    val unknown = runCatching { RdServerDirectConnectionsListener.getInstance().connect(port, SecureClientData("Dan", ClientId("Guest-Dan"), "fp"), SessionToken("other")).get() }
    assertEquals("SessionId other is unknown on this host", (unknown.exceptionOrNull() as ExecutionException).cause?.message)
  }

  @Test fun `without a licence three guests are the limit, and a guest past it who is declined gets GuestLimit`() {
    startSession()
    unattended("Erin", "Fay", "Gus")
    listOf("Erin", "Fay", "Gus").forEach { joinAsGuest(it); assertEquals("Accepted", decision(it)) }
    // Three accepted guests without a licence reach the limit. Hal, who is also missing from the
    // unattended list, is refused with GuestLimit and never connects.
    assertTrue(CwmConnectionManagerImpl.isAtConcurrentGuestLimit(project))
    joinAsGuest("Hal")
    assertEquals("GuestLimit", decision("Hal"))
    assertFalse(Host.shown.any { it == "session: Hal connected (Guest-Hal)" })
  }
}
