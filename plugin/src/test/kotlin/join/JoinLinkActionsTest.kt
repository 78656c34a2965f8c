/*
 * Tests the host's GetJoinLink, CopyJoinLink and ShutdownCodeWithMe actions, run through
 * performAction against a local lobby, with each test on its own temporary project. Before an
 * action runs, the test queues replies for the dialogs it opens in Host.answers. Afterwards it
 * checks three things: the dialog and notification lines recorded in Host.shown, the clipboard,
 * and the lobby's sessions map. Whether GetJoinLink and CopyJoinLink are visible tells whether the
 * project still has a session, so several tests end with that check.
 */
package join

import com.intellij.cwm.plugin.join.RdServerJoinLinkManager
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.Project
import com.intellij.standin.Host
import com.intellij.standin.lobby.LobbyServer
import com.intellij.standin.openProject
import com.intellij.standin.performAction
import com.intellij.standin.waitForEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.datatransfer.DataFlavor
import java.nio.file.Files

/** The host's join-link actions, performed as the launcher does, against the replacement lobby server. */
class JoinLinkActionsTest {
  /**
   * JUnit Jupiter makes a new instance for each test by default, so every test gets a fresh lobby
   * and a fresh project.
   */
  private val lobby = hostLobby()
  private val project: Project = openProject(Files.createTempDirectory("host").toString())

  /**
   * Runs even after a failed test, so no project or lobby is carried into the next test.
   */
  @AfterEach fun close() {
    project.dispose()
    lobby.stop()
  }

  private fun clipboard(): String? = CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor)

  /**
   * The answers must be queued before the action, since its dialogs read them while it runs; for
   * the full flow these are the agreement reply and then the permissions reply.
   */
  private fun getJoinLink(vararg answers: String): String {
    Host.answers.addAll(answers)
    performAction(project, "GetJoinLink")
    // The link is copied some time after performAction returns, so the test waits for the
    // notification with this key before it reads the clipboard; the !! fails if no string was
    // copied.
    waitFor("the copied notification") { Host.shown.any { it.contains("[cwm.host.get.join.link.copied]") } }
    return clipboard()!!
  }

  @Test fun `get join link asks for the agreement and permissions, creates the session and copies its link`() {
    val link = getJoinLink("accept", "ok")

    // single() fails unless exactly one session was registered at the lobby.
    val sessionId = lobby.sessions.keys.single()
    // The link has the form lobby URL, slash, session id, then a "#p=" fragment.
    assertTrue(link.startsWith("${lobby.url}/$sessionId#p="), link)
    val asked = Host.shown.filter { it.startsWith("dialog:") }
    assertEquals(2, asked.size, asked.toString())
    // The agreement dialog must come first and the permissions dialog second.
    assertTrue(asked[0].startsWith("dialog: Host Agreement:") && asked[1].startsWith("dialog: Guest Permissions:"), asked.toString())
    assertTrue("notification: INFORMATION : Invitation link copied to the clipboard [cwm.host.get.join.link.copied]" in Host.shown, Host.shown.toString())
    // This project has its session now: the action is hidden.
    assertFalse(performAction(project, "GetJoinLink").isVisible)
  }

  @Test fun `a declined agreement stops before any session or permission question`() {
    Host.answers.add("decline")
    performAction(project, "GetJoinLink")
    // An absence cannot be waited for, so the test lets pending EDT work finish before it checks
    // that nothing was created.
    waitForEdt()

    assertTrue(lobby.sessions.isEmpty())
    // Only the agreement dialog may appear; the permissions dialog is never reached.
    assertEquals(1, Host.shown.count { it.startsWith("dialog:") }, Host.shown.toString())
  }

  @Test fun `with the lobby server down the join link error is shown`() {
    // With the lobby closed, the create request fails.
    lobby.close()
    Host.answers.addAll(listOf("accept", "ok"))
    performAction(project, "GetJoinLink")

    waitFor("the error dialog") { Host.shown.any { it.startsWith("error dialog: Collaboration: Could not create the invitation link:") } }
  }

  @Test fun `a session whose creation fails after the lobby registered it is removed again`() {
    // A listener that throws from sessionCreated makes the creation fail after the lobby already
    // holds the session.
    project.messageBus.connect().subscribe(CodeWithMeSessionListener.TOPIC, object : CodeWithMeSessionListener {
      override fun sessionCreated(joinLinkData: RdServerJoinLinkManager.JoinLinkData) = error("listener failed")
    })
    Host.answers.addAll(listOf("accept", "ok"))
    performAction(project, "GetJoinLink")

    waitFor("the error dialog") { Host.shown.any { it.startsWith("error dialog: Collaboration: Could not create the invitation link:") } }
    // The removal can come after the error dialog, so it has its own wait.
    waitFor("the session's removal at the lobby") { lobby.sessions.isEmpty() }
    // A visible GetJoinLink means the project is left with no session.
    assertTrue(performAction(project, "GetJoinLink").isVisible)
  }

  @Test fun `copy join link copies the session's link and shut down removes the session at the lobby`() {
    val link = getJoinLink("accept", "ok")
    // Overwriting the clipboard makes the later equality prove that CopyJoinLink copied the link,
    // not that the old value stayed.
    CopyPasteManager.copyTextToClipboard("something else")

    performAction(project, "CopyJoinLink")
    assertEquals(link, clipboard())
    // The message key of this notification is a blank literal in the code (a removed string).
    assertTrue("notification: INFORMATION : !! [cwm.host.copy.join.link.copied]" in Host.shown, Host.shown.toString())

    performAction(project, "ShutdownCodeWithMe")
    waitFor("the session's removal at the lobby") { lobby.sessions.isEmpty() }
    assertTrue(performAction(project, "GetJoinLink").isVisible)
    assertFalse(performAction(project, "CopyJoinLink").isVisible)
  }
}
