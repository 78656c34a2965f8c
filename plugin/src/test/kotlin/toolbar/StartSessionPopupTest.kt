/*
 * Opens the host popup as the launcher does and drives it with userStep. Each popup rendering is
 * recorded in Host.shown, and popup() reads the latest one. The first test follows one session
 * from start to end: choose a mode, start, copy the link, end. After each step it checks the
 * permission model, the clipboard, the lobby's sessions and the popup's text. The second test
 * checks that CWMHostPopupHandlerNewUI maps permission models to modes and back.
 */
package toolbar

import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.toolbar.CWMHostPopupHandlerNewUI
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.standin.Host
import com.intellij.standin.onEdt
import com.intellij.standin.openProject
import com.intellij.standin.performAction
import com.intellij.standin.userStep
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rdserver.permissions.PermissionModel
import join.hostLobby
import join.stop
import join.waitFor
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.awt.datatransfer.DataFlavor
import java.nio.file.Path

class StartSessionPopupTest {
  private fun clipboard(): String? = CopyPasteManager.getInstance().getContents<String>(DataFlavor.stringFlavor)
  /**
   * last takes the newest rendering and throws if no popup has been shown yet.
   */
  private fun popup(): String = Host.shown.last { it.startsWith("popup:") }

  /**
   * The popup as the launcher opens it (update, then click) and a user's steps in it. Its first text is the start hint
   * (the settings are asked for when the action is updated, before the popup reads them); the buttons follow the session.
   */
  @Test
  fun `the popup applies the chosen mode, starts a session, copies its link and ends the session`(@TempDir dir: Path) {
    val project = openProject(dir.toString())
    performAction(project, "CWMHostShowPopupAction")
    // Before any session exists, the popup ends with the start hint and the Start Session button.
    assertTrue(popup().endsWith("| [Start Session] | Start a session and share its link to work on this project together | Learn More"), popup())
    val lobby = hostLobby()
    try {
      userStep("select:Edit files")
      // Choosing a mode in the popup sets the project's permission model at once, before any
      // session starts.
      assertEquals(PermissionModel.EDIT_FILES, CwmSharedPermissionManager.getInstance(project).getProjectPermissionModel(project))

      // Only one answer is queued here, for the one dialog that starting from the popup opens.
      Host.answers.add("accept")
      userStep("click:Start Session")
      val link = clipboard()!!
      assertTrue(link.startsWith("${lobby.url}/${lobby.sessions.keys.single()}#p="), link)
      // Once the session has started, the popup shows the chosen mode, a Link Copied button and
      // End Session.
      assertTrue(popup().endsWith("| <Edit files> | [Link Copied] | End Session | list(0)"), popup())

      // Overwriting the clipboard shows that Copy Link copies again, rather than the old link
      // remaining.
      CopyPasteManager.copyTextToClipboard("something else")
      userStep("click:Copy Link")
      assertEquals(link, clipboard())

      userStep("click:End Session")
      waitFor("the session's removal at the lobby") { lobby.sessions.isEmpty() }
      // After the session ends, the popup returns to the same text as before it started.
      assertTrue(popup().endsWith("| [Start Session] | Start a session and share its link to work on this project together | Learn More"), popup())
    }
    finally {
      // Popups are cancelled on the EDT, and the project and lobby are closed, even when an
      // assertion fails, so nothing is shown or bound in the next test.
      onEdt { JBPopupFactory.shownPopups().forEach { it.cancel() } }
      project.dispose()
      lobby.stop()
    }
  }

  @Test
  fun `permission models map to the popup's modes and back, any other model is Custom`() = with(CWMHostPopupHandlerNewUI) {
    // Each of the three preset models maps to its mode, and the mode maps back to the equal model.
    val presets = listOf(PermissionModel.READONLY to PermissionsMode.Readonly, PermissionModel.EDIT_FILES to PermissionsMode.EditFiles,
                         PermissionModel.FULL_ACCESS to PermissionsMode.FullAccess)
    for ((model, mode) in presets) {
      assertEquals(mode, model.toMode())
      assertEquals(model, mode.toModel())
    }
    // A READONLY model that differs only in excludedFiles is no longer a preset, so it maps to
    // Custom.
    assertEquals(PermissionsMode.Custom, PermissionModel.READONLY.copy(excludedFiles = listOf("secrets/")).toMode())
    // Custom has no model of its own, so toModel gives null.
    assertNull(PermissionsMode.Custom.toModel())
  }
}
