/*
 * Runs the launcher main class as a separate JVM, using the same JDK and test classpath. System
 * properties point it at a local lobby on a free port and name a join-link file that already holds
 * stale text. The test checks that the process exits with 0 and that the file now begins with the
 * link of the single session the lobby holds.
 */
package join

import com.intellij.standin.lobby.LobbyServer
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Files
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.io.path.readText
import kotlin.io.path.writeText

/** The launcher, run as a user runs it (its own process), opens a project with the join-link file setting. */
class ProjectOpenJoinLinkTest {
  @Test fun `opening a project creates a session at the lobby and writes its link over the old file`(@TempDir dir: Path) {
    // Port 0 picks a free port; use closes the lobby even when an assertion fails.
    LobbyServer(port = 0).use { lobby ->
      val linkFile = dir.resolve("join-link.txt").apply { writeText("stale link") }
      val java = Path.of(System.getProperty("java.home"), "bin", "java").toString()
      val process = ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "-Djava.awt.headless=true",
                                   "-DcodeWithMe.internal.lobby.url=${lobby.url}",
                                   "-DcodeWithMe.internal.createSessionJoinLinkFileOnProjectOpen=$linkFile",
                                   "com.intellij.standin.LauncherKt", Files.createDirectory(dir.resolve("project")).toString())
        .redirectErrorStream(true).start()
      // The output is read to its end first, so the child cannot block on a full pipe; waitFor
      // then bounds only the time left after the output closes.
      val output = process.inputStream.bufferedReader().readText()
      assertTrue(process.waitFor(60, TimeUnit.SECONDS))

      // The launcher's output is the failure message, so a non-zero exit shows what the process
      // printed.
      assertEquals(0, process.exitValue(), output)
      val sessionId = lobby.sessions.keys.single()
      assertTrue(linkFile.readText().startsWith("${lobby.url}/$sessionId#p="), linkFile.readText() + "\n" + output)
    }
  }
}
