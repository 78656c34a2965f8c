/*
 * Exercises the plugin's guest mode: each test sets the standin.guest property, opens a project on
 * a temporary folder and checks what lands in Host.shown or in the project's UserManager. Setup
 * wipes the shared Host.shown log, the global user model and guestClientId, so one test's events
 * never leak into the next. Session events come only from guestStep strings, applied after
 * openProject because the user manager is bound to the user model at startup.
 */
package guest

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.standin.Host
import com.intellij.standin.guestClientId
import com.intellij.standin.guestStep
import com.intellij.standin.openProject
import com.intellij.standin.performAction
import com.jetbrains.codeWithMe.model.RemoteControlSession
import com.jetbrains.codeWithMe.model.UnattendedHostControlModel
import com.jetbrains.codeWithMe.model.UserModel
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.thinclient.connection.ThinClientInfo
import com.jetbrains.thinclient.connection.state.IdeConnectionState
import com.jetbrains.thinclient.unattendedHost.ThinClientUnattendedHostControlHost
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** The guest side's jobs, each started as the launcher does with -Dstandin.guest=true. */
class GuestModeTest {
  /**
   * JUnit Jupiter makes a new instance for each test method by default, so every test gets its own
   * temporary folder.
   */
  private val folder = Files.createTempDirectory("guest").toString()

  @BeforeEach fun guestMode() {
    // Must be set before openProject, since the startup activity and actions read the property
    // when they run.
    System.setProperty("standin.guest", "true")
    Host.shown.clear()
    ThinClientInfo.userModel = UserModel()
    guestClientId = null
  }
  /**
   * Cleared afterwards so other test classes run in host mode.
   */
  @AfterEach fun hostMode() { System.clearProperty("standin.guest") }

  @Test fun `the startup activity registers the tool window and hides it`() {
    val project = openProject(folder)
    assertEquals(listOf("tool window: registered CodeWithMe (right)", "tool window: CodeWithMe hidden"),
                 Host.shown.filter { it.startsWith("tool window:") })
    assertFalse(ToolWindowManager.getInstance(project).getToolWindow("CodeWithMe")!!.isVisible)
  }

  @Test fun `the about popup has the guest line only in guest mode`() {
    performAction(openProject(folder), "About")
    // The line's bundle key is a blank literal in the code (a removed string): the bundle marks it missing.
    assertTrue("about: !!" in Host.shown, Host.shown.toString())
    // Dropping the property mid-test and opening a fresh project shows that the recorded about
    // entry changes, so the guest line depends on the property alone.
    System.clearProperty("standin.guest")
    Host.shown.clear()
    performAction(openProject(folder), "About")
    assertTrue("about: " in Host.shown, Host.shown.toString())
  }

  // The guest's user manager, bound to the session's user model at startup; the launcher's guest steps play the host's end.
  private fun steps(project: Project, vararg steps: String) = steps.forEach { guestStep(project, it) }

  @Test fun `the guest's users mirror the session's users, connections, followers and lead`() {
    val project = openProject(folder)
    // Bob is the guest itself, so he is absent from users; disconnected:Alice leaves only Host in
    // connectedUsers; the Follow Host action makes Host the lead.
    steps(project, "me:Bob", "user:Host", "user:Alice", "disconnected:Alice", "follower:Alice", "action:Host:Follow Host")
    val users = UserManager.getInstance(project)
    assertEquals(listOf("Host", "Alice"), users.users.map { it.name })
    assertEquals(listOf("Host"), users.connectedUsers.map { it.name })
    assertEquals(listOf("Bob", "Alice", "Host"), listOf(users.me.value?.name, users.followers.single().name, users.lead.value?.name))
  }

  @Test fun `following a user picked from the list works when the name had disallowed characters`() {
    val project = openProject(folder)
    // The raw name carries angle brackets; the listed user is matched as plain Alice, yet
    // following must still reach the unaltered client id checked below.
    steps(project, "me:Bob", "user:<Alice>")
    val users = UserManager.getInstance(project)
    users.startFollowing(users.users.single { it.name == "Alice" })
    assertEquals("Guest-<Alice>", users.lead.value?.userId?.clientIdValue)
  }

  @Test fun `a follow request asks the guest, and the host's stop request ends the following`() {
    val project = openProject(folder)
    // Answers are used in order: the first ask gets "no" and leaves lead null, the second gets
    // "yes" and makes Alice the lead.
    Host.answers.addAll(listOf("no", "yes"))
    steps(project, "me:Bob", "user:Alice", "ask:Alice")
    assertNull(UserManager.getInstance(project).lead.value)
    steps(project, "ask:Alice")
    assertEquals("Alice", UserManager.getInstance(project).lead.value?.name)
    // Ending the follow clears lead and also posts the information notification checked below.
    steps(project, "stopFollowing")
    assertNull(UserManager.getInstance(project).lead.value)
    assertTrue("notification: INFORMATION : The user you followed asked you to stop following" in Host.shown, Host.shown.toString())
  }

  @Test fun `a guest controlling an unattended host can remove another guest, not the host`() {
    val unattended = ThinClientUnattendedHostControlHost.getInstance().session
    // Installs an unattended-host session on the global holder; the finally block resets it so
    // later tests see no session.
    unattended.value = ThinClientUnattendedHostControlHost.UnattendedHostSession(UnattendedHostControlModel(Property(RemoteControlSession())))
    try {
      val project = openProject(folder)
      steps(project, "me:Bob", "user:Host", "user:Alice", "action:Alice:Remove from Session")
      assertTrue("unattended host: kick Guest-Alice" in Host.shown, Host.shown.toString())
      val host = UserManager.getInstance(project).users.first { it.name == "Host" }
      // The Remove from Session action is offered for Alice but must not appear among the actions
      // for the host user.
      assertTrue(UserManager.getInstance(project).createUserActions(host).none { it.templatePresentation.text == "Remove from Session" })
    }
    finally {
      unattended.value = null
    }
  }

  // The handler's string table (empty packed blob) is unpacked at class load; unpacked on first use it would stop at
  // its `name`, a hidden string set when it is created. Either way no dialog is shown and the session is not ended.
  @Test fun `the connection-state handler stops in its hidden strings before any dialog`() {
    openProject(folder)
    // runCatching keeps the throwable instead of failing the test; the assertion then requires a
    // LinkageError whose stack trace passes through CwmConnectionState.
    val failure = runCatching { IdeConnectionState.getInstance() }.exceptionOrNull()
    assertTrue(failure is LinkageError && "CwmConnectionState" in failure.stackTraceToString(), failure.toString())
    assertTrue(Host.shown.none { it.startsWith("info dialog") || it.startsWith("exit") }, Host.shown.toString())
  }
}
