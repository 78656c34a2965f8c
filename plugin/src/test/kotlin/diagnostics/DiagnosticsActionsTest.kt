package diagnostics

import com.intellij.standin.ClientSessions
import com.intellij.standin.Host
import com.intellij.standin.openProject
import com.intellij.standin.performAction
import com.intellij.standin.waitForEdt
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import java.net.URLDecoder
import java.nio.file.Files
import java.nio.file.Path
import java.util.zip.ZipFile

class DiagnosticsActionsTest {
  private val logs = Files.createTempDirectory("logs")
  private val uploads = Files.createTempDirectory("uploads")
  /**
   * The project is opened once per test instance, before setUp runs, so its creation does not
   * depend on the logging properties.
   */
  private val project = openProject(Files.createTempDirectory("project").toString())

  @BeforeEach fun setUp() {
    System.setProperty("idea.log.path", logs.toString())
    System.setProperty("standin.uploads", uploads.toString())
    // A single known log file means each produced zip should hold exactly one entry, idea.log.
    Files.writeString(logs.resolve("idea.log"), "a line of the host's log\n")
    Host.shown.clear()
  }

  @AfterEach fun tearDown() {
    System.clearProperty("idea.log.path")
    System.clearProperty("standin.uploads")
    Host.answers.clear()
    ClientSessions.removeAllGuests()
  }

  /**
   * Returns the zip's entry names in order and closes the file afterwards.
   */
  private fun entries(zip: Path) = ZipFile(zip.toFile()).use { z -> z.entries().toList().map { it.name } }

  @Test
  fun `report issue asks for consent, uploads the zipped logs and opens the prefilled issue URL`() {
    // The "yes" answers the consent question. Without it, the next test shows that nothing is
    // uploaded.
    Host.answers.add("yes")
    performAction(project, "BackendReportIssueAction")
    waitForEdt()
    val zip = Files.list(uploads).use { it.toList() }.single()
    assertEquals(listOf("idea.log"), entries(zip))
    val url = Host.shown.single { it.startsWith("browser: ") }.removePrefix("browser: ")
    assertTrue(url.startsWith("https://") && "/newissue?project=CWM&clearDraft=true&description=" in url, url)
    // The description parameter is URL-encoded, so it is decoded before the test looks for the
    // uploaded zip's URI in it.
    assertTrue("${zip.toUri()}" in URLDecoder.decode(url.substringAfter("description="), Charsets.UTF_8))
  }

  @Test
  fun `without consent nothing is collected or sent`() {
    Host.answers.add("no")
    performAction(project, "BackendReportIssueAction")
    waitForEdt()
    assertEquals(0, Files.list(uploads).use { it.count() })
    assertFalse(Host.shown.any { it.startsWith("browser: ") })
  }

  @Test
  fun `collect logs is shown only with a remote session and gives a zip of the logs`() {
    // With no guest session connected, the action stays hidden. Adding Alice makes it visible, and
    // the same call then runs it.
    assertFalse(performAction(project, "CWMBackendCollectZippedLogsWithRemoteAction").isVisible)
    ClientSessions.addGuest("Alice")
    assertTrue(performAction(project, "CWMBackendCollectZippedLogsWithRemoteAction").isVisible)
    // The notification text ends in " are in " followed by the zip's path, which is taken as the
    // file to inspect.
    val zip = Host.shown.single { it.startsWith("notification: INFORMATION Collect Logs") }.substringAfter(" are in ")
    assertEquals(listOf("idea.log"), entries(Path.of(zip)))
  }
}
