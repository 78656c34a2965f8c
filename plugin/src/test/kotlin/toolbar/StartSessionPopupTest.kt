package toolbar

import com.intellij.cwm.plugin.toolbar.CWMHostPopupHandlerNewUI
import com.intellij.openapi.ui.popup.JBPopupFactory
import com.intellij.standin.openProject
import com.intellij.standin.performAction
import com.jetbrains.rd.platform.codeWithMe.permissions.PermissionsMode
import com.jetbrains.rdserver.permissions.PermissionModel
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertThrows
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class StartSessionPopupTest {
  /** The popup action (CWMAction) and the popup both read UserManager, whose class unpacks its hidden strings from an empty blob. */
  @Test
  fun `the popup stops in UserManager's hidden strings before it opens`(@TempDir dir: Path) {
    val project = openProject(dir.toString())
    val error = assertThrows(Throwable::class.java) { performAction(project, "CWMHostShowPopupAction") }
    val causes = generateSequence(error) { it.cause }.toList()
    assertTrue(causes.any { it is ExceptionInInitializerError || it is NoClassDefFoundError }, error.toString())
    assertTrue("common.users.UserManager" in error.stackTraceToString())
    assertTrue(JBPopupFactory.shownPopups().isEmpty())
  }

  @Test
  fun `permission models map to the popup's modes and back, any other model is Custom`() = with(CWMHostPopupHandlerNewUI) {
    val presets = listOf(PermissionModel.READONLY to PermissionsMode.Readonly, PermissionModel.EDIT_FILES to PermissionsMode.EditFiles,
                         PermissionModel.FULL_ACCESS to PermissionsMode.FullAccess)
    for ((model, mode) in presets) {
      assertEquals(mode, model.toMode())
      assertEquals(model, mode.toModel())
    }
    assertEquals(PermissionsMode.Custom, PermissionModel.READONLY.copy(excludedFiles = listOf("secrets/")).toMode())
    assertNull(PermissionsMode.Custom.toModel())
  }
}
