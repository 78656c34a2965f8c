package handlers

import com.intellij.standin.ClientSessions
import com.intellij.standin.Host
import com.intellij.standin.hostCall
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class GuestStatisticsTest {
  @AfterEach
  fun leave() = ClientSessions.removeAllGuests()

  /** The host creates the guest's statistics service to tell it of the guest; it stops at its hidden-string table. */
  @Test
  fun `the guest statistics stop at their hidden strings when the host creates them`(@TempDir dir: File) {
    val project = Host.openProject(dir.path)
    ClientSessions.addGuest("Gus")
    val error = assertThrows(ExceptionInInitializerError::class.java) {
      hostCall(project, "call:com.intellij.cwm.plugin.statistics.CwmGuestsConnectionStatisticsManager#onGuestConnected")
    }
    assertEquals(StringIndexOutOfBoundsException::class.java, error.cause!!.javaClass)
  }
}
