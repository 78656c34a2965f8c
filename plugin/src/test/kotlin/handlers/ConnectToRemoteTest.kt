/*
 * Checks where ConnectToRemoteFromHost sends a join link: to the browser, to a guest client launch
 * or to an error dialog. shownAfter notes the size of Host.shown, runs the block and keeps only
 * those three kinds of lines added afterwards, so earlier output cannot affect the comparison.
 * Links typed into the action are taken from Host.answers in order.
 */
package handlers

import com.intellij.cwm.plugin.join.ConnectToRemoteFromHostService
import com.intellij.standin.Host
import com.intellij.standin.performAction
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URI

class ConnectToRemoteTest {
  private fun shownAfter(block: () -> Unit): List<String> {
    val before = Host.shown.size
    block()
    return Host.shown.drop(before).filter { it.startsWith("browser:") || it.startsWith("guest client:") || it.startsWith("error dialog:") }
  }

  @Test
  fun `a typed join link of a well-known lobby starts the guest client`(@TempDir dir: File) {
    val project = Host.openProject(dir.path)
    // A link carrying p and fp in its fragment starts the guest client rather than opening the
    // browser.
    Host.answers.add("http://127.0.0.1:1/s#p=IU&fp=AB")
    val shown = shownAfter { performAction(project, "ConnectToRemoteFromHost") }
    assertEquals(listOf("guest client: download a compatible !product.name! client and launch it with http://127.0.0.1:1/s#p=IU&fp=AB"), shown)
  }

  @Test
  fun `a pasted link is trimmed, and text that is no link shows an error`(@TempDir dir: File) {
    val project = Host.openProject(dir.path)
    // The first answer has a leading space and a trailing newline that must be trimmed. The second
    // contains a space, which the URI parser rejects at index 3.
    Host.answers.addAll(listOf(" tcp://127.0.0.1:5990#jt=x\n", "not a link"))
    val shown = shownAfter { repeat(2) { performAction(project, "ConnectToRemoteFromHost") } }
    assertEquals(listOf("guest client: download a compatible !product.name! client and launch it with tcp://127.0.0.1:5990#jt=x",
                        "error dialog: !product.name!: Illegal character in path at index 3: not a link"), shown)
  }

  @Test
  fun `short links and other lobbies open in the browser, other schemes in the client`() {
    val service = ConnectToRemoteFromHostService.getInstance()
    val shown = shownAfter {
      // Called directly with no project: a link with no fragment and a link to another lobby go to
      // the browser, and the tcp link goes to the client.
      listOf("http://127.0.0.1:1/s", "https://lobby.invalid/s#fp=AB", "tcp://127.0.0.1:5990#jt=x").forEach { service.connect(URI(it), null) }
    }
    assertEquals(listOf("browser: http://127.0.0.1:1/s", "browser: https://lobby.invalid/s#fp=AB",
                        "guest client: download a compatible !product.name! client and launch it with tcp://127.0.0.1:5990#jt=x"), shown)
  }
}
