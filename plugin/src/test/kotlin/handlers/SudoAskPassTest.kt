/*
 * Runs echo done through runWithSudo and checks the exit code and the lines logged to Host.shown.
 * With standin.unattended set, the command goes through sudo --askpass and a password dialog
 * answered from Host.answers. No answer gives exit code 1, and without the property the call
 * returns -1. AfterEach clears both.
 */
package handlers

import com.intellij.standin.Host
import com.intellij.standin.runWithSudo
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class SudoAskPassTest {
  @AfterEach
  fun reset() {
    System.clearProperty("standin.unattended")
    Host.answers.clear()
  }

  /**
   * Returns the latest line of the given kind; last throws if there is none.
   */
  private fun shown(kind: String) = Host.shown.filter { it.startsWith("$kind: ") }.last()

  @Test
  fun `unattended host runs the command after the askpass dialog answers`() {
    System.setProperty("standin.unattended", "true")
    Host.answers.add("secret")
    assertEquals(0, runWithSudo(listOf("echo", "done")))
    assertTrue(shown("sudo").startsWith("sudo: sudo --askpass -- echo done"))
    // The answered password appears only masked as *** in the log.
    assertTrue(shown("password dialog").endsWith("-> ***"))
    assertEquals("process: exit 0: done", shown("process"))
  }

  @Test
  fun `a cancelled dialog gives sudo no password`() {
    System.setProperty("standin.unattended", "true")
    assertEquals(1, runWithSudo(listOf("echo", "done")))
    assertTrue(shown("process").contains("no password"))
  }

  @Test
  fun `an attended host keeps the host's own sudo`() {
    assertEquals(-1, runWithSudo(listOf("echo", "done")))
  }
}
