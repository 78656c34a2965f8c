package guest

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.wm.ToolWindowManager
import com.intellij.standin.Host
import com.intellij.standin.openProject
import com.intellij.standin.performAction
import com.jetbrains.thinclient.connection.state.IdeConnectionState
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.nio.file.Files

/** The guest side's jobs, each started as the launcher does with -Dstandin.guest=true. */
class GuestModeTest {
  private val folder = Files.createTempDirectory("guest").toString()

  @BeforeEach fun guestMode() { System.setProperty("standin.guest", "true"); Host.shown.clear() }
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
    System.clearProperty("standin.guest")
    Host.shown.clear()
    performAction(openProject(folder), "About")
    assertTrue("about: " in Host.shown, Host.shown.toString())
  }

  // Both classes below hide their strings (tables with an empty packed blob): they stop at class load.
  @Test fun `the guest user manager stops in UserManager's hidden strings before it binds to the user model`() {
    val failure = runCatching { UserManager.getInstance(openProject(folder)) }.exceptionOrNull()
    assertTrue(failure is LinkageError && "UserManager" in failure.stackTraceToString(), failure.toString())
  }

  @Test fun `the connection-state handler stops in its hidden strings before any dialog`() {
    openProject(folder)
    val failure = runCatching { IdeConnectionState.getInstance() }.exceptionOrNull()
    assertTrue(failure is LinkageError && "CwmConnectionState" in failure.stackTraceToString(), failure.toString())
    assertTrue(Host.shown.none { it.startsWith("info dialog") || it.startsWith("exit") }, Host.shown.toString())
  }
}
