/*
 * Drives a host and its guest Alice through a Session and checks what the host's client shows,
 * read back through a state:Host step. The tests cover the state panes on the host's window, the
 * warning header on tool windows that followers do not see, and the Follow, Stop Following, Jump
 * to and Full Sync user actions. The host is addressed as ClientId.localId, and its entry in the
 * follow manager's followers map holds the user it follows.
 */
package following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.control.following.CodeWithMeEditorMarkService
import com.intellij.cwm.plugin.common.control.following.State
import com.intellij.cwm.plugin.common.control.following.StatePaneController
import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.actionSystem.DataContext
import com.intellij.standin.Host
import com.intellij.standin.userStep
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rdserver.toolWindow.BackendToolWindowModeProvider
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path
import javax.swing.JPanel
import javax.swing.JRootPane

/** The host user's jobs: the panes on the host's window, the tool-window warning, the user actions. */
class HostUserTest {
  /**
   * Each test assigns this before doing anything else. The AfterEach close reads it, so a test
   * that never set it would fail there on an uninitialised lateinit.
   */
  private lateinit var s: Session
  @AfterEach fun close() = s.close()

  /** What the host's client shows (launcher step state:Host). */
  private fun hostState(): String {
    // The step runs first so that the last entry of Host.shown is the state it just reported, not
    // an older line.
    s.step("state:Host")
    return Host.shown.last()
  }

  @Test fun `the host's window shows who follows it, and following a user with Stop and Resume`(@TempDir dir: Path) {
    s = Session(dir, "Alice")
    // The service is fetched on the EDT before any follow step, and the result is dropped, so only
    // creating the service matters here.
    s.edt { CodeWithMeEditorMarkService.getInstance(s.project) }
    // Host and Alice open different files, and then Alice follows the host, so the host's pane
    // names Alice as its follower.
    s.step("open:Host:src/Main.kt", "open:Alice:src/Util.kt", "follow:Alice:Host")
    assertTrue("panes [Followed by Alice]" in hostState())
    // Alice stops following, and then the host is registered as following Alice, which turns the
    // pane into Following Alice with a Stop button.
    s.step("unfollow:Alice")
    s.edt { s.follow.registerFollower(ClientId.localId, s.id("Alice")) }
    assertTrue("panes [Following Alice | [Stop]]" in hostState())
    // Stop removes the host's entry from followers, so the lookup below gives null and the pane
    // offers Resume instead.
    userStep("click:Stop")
    assertNull(s.follow.followers[ClientId.localId])
    assertTrue("panes [Stopped following Alice | [Resume]]" in hostState())
    // Resume registers Alice as the host's lead again, which brings back the pane shown before
    // Stop.
    userStep("click:Resume")
    assertEquals(s.id("Alice"), s.follow.followers[ClientId.localId])
    assertTrue("panes [Following Alice | [Stop]]" in hostState())
  }

  @Test fun `a pane leaves its window when the component it marks leaves it`(@TempDir dir: Path) {
    s = Session(dir, "Alice")
    s.edt {
      // The controller is given a fixed FOLLOWED_BY state and a null second property, so it has a
      // pane to place without any session activity.
      val controller = StatePaneController(UserManager.getInstance(s.project), Property(State.FOLLOWED_BY), { 1 }, Property(null))
      val editor = JPanel()
      val window = JRootPane().apply { contentPane.add(editor) }
      // Panes are every layered-pane child except the content pane, because JRootPane keeps its
      // content pane in the layered pane too.
      fun panes() = window.layeredPane.components.filter { it !== window.contentPane }
      val lifetime = LifetimeDefinition()
      // The controller starts while editor sits in the window's content pane, so exactly one pane
      // lands on that root pane.
      controller.start(editor, lifetime)
      assertEquals(1, panes().size)
      // Once editor has left the window, a second start with a new lifetime is expected to leave
      // no pane on the old root pane.
      window.contentPane.remove(editor)
      controller.start(editor, LifetimeDefinition())
      assertEquals(emptyList<Any>(), panes())
      // The first lifetime ends only after the check, so the empty list above cannot come from
      // that lifetime ending.
      lifetime.terminate()
    }
  }

  @Test fun `a tool window followers do not see carries a warning while the host has followers`(@TempDir dir: Path) {
    // Terminal is marked as a tool window the backend does not support. The finally removes it
    // again, because this set lives on the class and outlives the test.
    BackendToolWindowModeProvider.unsupported.add("Terminal")
    try {
      s = Session(dir, "Alice")
      s.step("follow:Alice:Host", "show:Terminal")
      // The expected header text comes from the bundle key, so the check follows any change to the
      // message itself.
      assertTrue("tool window headers [Terminal: ${CodeWithMeBackendBundle.message("cwm.backend.only.notification")}" in hostState())
      s.step("unfollow:Alice")
      // With no follower left, the host shows no tool window headers at all.
      assertFalse("tool window headers" in hostState())
    }
    finally {
      BackendToolWindowModeProvider.unsupported.remove("Terminal")
    }
  }

  @Test fun `the user actions follow and stop following, jump to and full sync stop in BackendUserOperations' hidden strings`(@TempDir dir: Path) {
    s = Session(dir, "Alice")
    val users = s.edt { UserManager.getInstance(s.project) }
    // Runs, on the EDT, the action of the single user whose template text equals text. first
    // throws if no action matches, and the event's data context returns null for every key.
    fun perform(text: String) = s.edt {
      users.createUserActions(users.users.single()).first { it.templateText == text }
        .actionPerformed(AnActionEvent.createFromDataContext("test", null, DataContext { null }))
    }
    perform("Follow Alice")
    assertEquals(s.id("Alice"), s.follow.followers[ClientId.localId])
    perform("Stop Following")
    assertNull(s.follow.followers[ClientId.localId])

    for (action in listOf("Jump to Alice", "Full Sync with Alice")) {
      // Collects the thrown error and each of its causes, so the check below matches at whatever
      // depth the error is wrapped.
      val causes = generateSequence(assertThrows<Throwable> { perform(action) }) { it.cause }.toList()
      // Either a StringIndexOutOfBoundsException raised in a BackendUserOperations frame or a
      // NoClassDefFoundError naming that class is accepted, in any link of the chain.
      assertTrue(causes.any { it is StringIndexOutOfBoundsException && it.stackTrace.any { f -> "BackendUserOperations" in f.className } ||
                              it is NoClassDefFoundError && "BackendUserOperations" in (it.message ?: "") }, causes.toString())
    }
    // Full sync follows the user before it asks them to follow back.
    assertEquals(s.id("Alice"), s.follow.followers[ClientId.localId])
  }
}
