package following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.following.CodeWithMeEditorMarkService
import com.intellij.cwm.plugin.following.BackendUserOperations
import com.intellij.openapi.client.ClientSessionsUtil
import com.intellij.cwm.plugin.toolWindow.BackendToolwindowUnsupportedNotificationTracker
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

/** Jobs that rest on a class that hides its strings: it cannot be initialized (it unpacks an empty string table), so they stop there. */
class HiddenStringsStopTest {
  private lateinit var s: Session
  @AfterEach fun close() = s.close()

  private fun assertStopsInUserManager(block: () -> Unit) = assertStopsIn("UserManager", block)

  private fun assertStopsIn(className: String, block: () -> Unit) {
    val error = assertThrows<Throwable> { s.edt(block) }
    val causes = generateSequence(error) { it.cause }.toList()
    assertTrue(causes.any { it is StringIndexOutOfBoundsException && it.stackTrace.any { f -> className in f.className } ||
                            it is NoClassDefFoundError && className in (it.message ?: "") }, causes.toString())
  }

  @Test fun `the following frame and state panes stop in UserManager's hidden strings`(@TempDir dir: Path) {
    s = Session(dir, "Alice")
    s.step("open:Host:src/Main.kt", "follow:Alice:Host")
    assertStopsInUserManager { CodeWithMeEditorMarkService.getInstance(s.project) }
  }

  @Test fun `the tool-window warning stops in UserManager's hidden strings`(@TempDir dir: Path) {
    s = Session(dir, "Alice")
    s.step("follow:Alice:Host")
    assertStopsInUserManager { s.project.getService(BackendToolwindowUnsupportedNotificationTracker::class.java) }
  }

  @Test fun `the follow and jump operations stop in BackendUserOperations' hidden strings`(@TempDir dir: Path) {
    s = Session(dir, "Alice")
    val host = ClientSessionsUtil.session(s.project, ClientId.localId)
    assertStopsIn("BackendUserOperations") { BackendUserOperations.requestFollowing(host, ClientSessionsUtil.session(s.project, s.id("Alice")), true) }
  }
}
