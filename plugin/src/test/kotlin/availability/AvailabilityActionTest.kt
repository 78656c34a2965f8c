package availability

import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.openapi.extensions.point
import com.intellij.openapi.util.Disposer
import com.intellij.standin.openProject
import com.intellij.standin.performAction
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class AvailabilityActionTest {
  @Test fun `the availability action is hidden while unavailable, and its click stops in the license checker's hidden strings`(@TempDir dir: Path) {
    val project = openProject(dir.toString())
    val unavailable = Disposer.newDisposable()
    // The extension point's name is a blank literal in the code: a service can only be registered at run time.
    CodeWithMeAvailabilityService.EP_NAME.point.registerExtension(object : CodeWithMeAvailabilityService() {
      override fun isAvailable() = false
    }, unavailable)
    assertFalse(performAction(project, "CwmAvailability").isVisible)
    Disposer.dispose(unavailable)

    val failure = runCatching { performAction(project, "CwmAvailability") }.exceptionOrNull()
    // The click reaches LicenseChecker, whose string table is empty: its initialisation fails.
    val causes = generateSequence(failure) { it.cause }.toList()
    assertTrue(causes.any { it is ExceptionInInitializerError }, causes.toString())
    assertTrue(causes.last() is StringIndexOutOfBoundsException &&
               causes.last().stackTrace.any { it.className.endsWith("license.LicenseChecker") && it.methodName == "buildDecodedStrings" }, causes.toString())
  }
}
