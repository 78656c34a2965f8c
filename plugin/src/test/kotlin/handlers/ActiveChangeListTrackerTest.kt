/*
 * Checks how the active change list tracker picks a change list id for the host and for guests. A
 * guest with nothing chosen gets a list named after it, created once and reused on later calls. A
 * chosen id wins, while the host, and a guest once createChangeListsForGuestChanges is off, get
 * null. AfterEach removes guests and turns the setting back on, since both outlive a test.
 */
package handlers

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.vcs.HostVcsAppSettings
import com.intellij.openapi.vcs.changes.ChangeListManager
import com.intellij.openapi.vcs.impl.ActiveChangeListTracker
import com.intellij.openapi.vcs.impl.ActiveChangeListTrackerImpl
import com.intellij.standin.ClientSessions
import com.intellij.standin.Host
import com.intellij.standin.hostCall
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

class ActiveChangeListTrackerTest {
  @AfterEach
  fun leave() {
    ClientSessions.removeAllGuests()
    HostVcsAppSettings.getInstance().createChangeListsForGuestChanges = true
  }

  private val call = "call:com.intellij.openapi.vcs.impl.ActiveChangeListTracker#getActiveChangeListId"

  @Test
  fun `a guest's changes go to a change list of its own`(@TempDir dir: File) {
    val project = Host.openProject(dir.path)
    ClientSessions.addGuest("Vera")
    // Vera is the only guest, and the id returned must belong to exactly one change list, which is
    // named after her.
    val id = hostCall(project, call)
    assertEquals("Vera", ChangeListManager.getInstance(project).changeLists.single { it.id == id }.name)
    // A second call returns the same id, so no second list is made.
    assertEquals(id, hostCall(project, call))
  }

  @Test
  fun `the host, a chosen list and the setting keep the guest out of its own list`(@TempDir dir: File) {
    val project = Host.openProject(dir.path)
    val tracker = ActiveChangeListTracker.getInstance(project) as ActiveChangeListTrackerImpl
    // With no guest ClientId set, the host gets null.
    assertNull(tracker.getActiveChangeListId())
    val guest = ClientSessions.addGuest("Walt").clientId
    ClientId.withClientId(guest) {
      tracker.setActiveChangeListId("chosen")
      assertEquals("chosen", tracker.getActiveChangeListId())
      // With the chosen id cleared and the setting off, the guest falls back to no id at all.
      tracker.setActiveChangeListId(null)
      HostVcsAppSettings.getInstance().createChangeListsForGuestChanges = false
      assertNull(tracker.getActiveChangeListId())
    }
  }
}
