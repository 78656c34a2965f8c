package connection

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.connection.CwmConnectionManagerImpl
import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import com.intellij.standin.joinAsGuest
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
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.nio.file.Files
import java.util.concurrent.ExecutionException

/** Guests join the session through its link (the launcher's join:<name> step) and the host's connection manager decides. */
class GuestAdmissionTest {
  private val settings = listOf("standin.unattended", "standin.unattended.guests", "standin.acceptTimeoutMs")
  private lateinit var project: Project

  @AfterEach fun close() {
    project.dispose()
    settings.forEach { System.clearProperty(it) }
  }

  private fun startSession() = hostLobby().also { lobby ->
    System.setProperty("standin.acceptTimeoutMs", "1500")
    project = openProject(Files.createTempDirectory("host").toString())
    Host.answers.addAll(listOf("accept", "ok"))
    performAction(project, "GetJoinLink")
    waitFor("the session") { lobby.sessions.isNotEmpty() && Host.shown.any { it.startsWith("clipboard:") } }
  }

  private fun decision(name: String) = Host.shown.last { it.startsWith("guest: $name: ") }.substringAfter("$name: ")

  @Test fun `without a licence the guest limit is checked first, and the check stops in UserManager's hidden strings`() {
    val lobby = startSession()
    System.setProperty("standin.unattended", "true")
    System.setProperty("standin.unattended.guests", "Alice")
    joinAsGuest("Alice")
    assertEquals("no decision (java.util.concurrent.TimeoutException)", decision("Alice"))
    val failure = runCatching { CwmConnectionManagerImpl.isAtConcurrentGuestLimit(project) }.exceptionOrNull()
    assertTrue(failure is LinkageError && failure.toString().contains("UserManager"), failure.toString())

    val port = lobby.sessions.values.single().request["directLinkPort"].toString().toInt()
    val unknown = runCatching { RdServerDirectConnectionsListener.getInstance().connect(port, SecureClientData("Dan", ClientId("Guest-Dan"), "fp"), SessionToken("other")).get() }
    assertEquals("SessionId other is unknown on this host", (unknown.exceptionOrNull() as ExecutionException).cause?.message)
    lobby.stop()
  }
}
