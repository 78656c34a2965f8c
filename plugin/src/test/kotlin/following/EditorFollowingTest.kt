/*
 * Exercises editor following through a Session helper. Its step strings script actions such as
 * "open:User:path", "follow:Follower:Leader" and "caret:User:offset", and selectedFile and editor
 * read back each user's state. Each test builds its own Session, which close disposes afterwards.
 */
package following

import com.intellij.codeWithMe.ClientId
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class EditorFollowingTest {
  private lateinit var s: Session
  @AfterEach fun close() = s.close()

  @Test fun `the follower's editor opens the leader's file, stays synced, and switching file breaks off`(@TempDir dir: Path) {
    s = Session(dir, "Alice")
    // Alice starts following after Host has opened Main.kt, so her editor picks up the file that
    // is already shown.
    s.step("open:Host:src/Main.kt", "follow:Alice:Host")
    assertEquals("Main.kt", s.selectedFile("Alice"))
    s.step("caret:Host:12")
    s.edt { s.editor("Host")!!.scrollingModel.scrollVertically(40) }
    // Both the caret offset and the vertical scroll carry over, giving the pair 12 to 40.
    assertEquals(12 to 40, s.editor("Alice")!!.let { it.caretModel.offset to it.scrollingModel.verticalScrollOffset })
    s.step("open:Host:src/Util.kt")
    assertEquals("Util.kt", s.selectedFile("Alice"))

    // Alice opening a file herself ends her following. The followers map empties, and a later
    // caret move by Host no longer changes her file.
    s.step("open:Alice:src/Main.kt")
    assertTrue(s.follow.followers.isEmpty())
    s.step("caret:Host:5")
    assertEquals("Main.kt", s.selectedFile("Alice"))
  }

  @Test fun `in full sync a follower who switches file keeps following`(@TempDir dir: Path) {
    s = Session(dir, "Alice")
    s.step("open:Host:src/Main.kt", "follow:Alice:Host")
    // Registering Host as Alice's follower makes the following mutual, which is full sync. Alice's
    // own file switch then moves Host instead of ending the following.
    s.edt { s.follow.registerFollower(ClientId.localId, s.id("Alice")) }
    s.step("open:Alice:src/Util.kt")
    assertTrue(s.follow.isFullSyncBetweenHostAndClient(s.id("Alice")))
    assertEquals("Util.kt", s.selectedFile("Host"))
  }

  @Test fun `diff tabs follow the owner to its followers, and to the host when it follows the owner`(@TempDir dir: Path) {
    s = Session(dir, "Alice", "Bob")
    s.step("follow:Alice:Host", "diff:Host:Main.kt (changes)")
    assertEquals("Main.kt (changes)", s.selectedFile("Alice"))
    // Host now follows Bob, so Bob's diff tab reaches the host.
    s.edt { s.follow.registerFollower(ClientId.localId, s.id("Bob")) }
    s.step("diff:Bob:Util.kt (changes)")
    assertEquals("Util.kt (changes)", s.selectedFile("Host"))
  }

  @Test fun `the troubleshooting report lists the editors following dump`(@TempDir dir: Path) {
    s = Session(dir, "Alice")
    s.step("open:Host:src/Main.kt", "follow:Alice:Host", "troubleshooting")
    // Host.shown is a shared record of everything shown, so last picks the report from this step.
    val report = com.intellij.standin.Host.shown.last { it.startsWith("troubleshooting:") }
    assertTrue(report.contains("=== EDITORS FOLLOWING ===") && report.contains("who: Guest-Alice") && report.contains("-> Editor(Guest-Alice"), report)
  }
}
