/*
 * Two checks of the host plug-in's setup. The call group action is visible by default and hidden
 * once the system property "ide.experimental.ui" is false. The balloon ids from every
 * BalloonIdsHolder extension include the three notification ids the host uses.
 */
package toolbar

import com.intellij.internal.statistic.collectors.fus.ui.BalloonIdsHolder
import com.intellij.standin.openProject
import com.intellij.standin.performAction
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.nio.file.Path

class CallGroupAndBalloonIdsTest {
  @Test
  fun `the call group is visible only in the new UI`(@TempDir dir: Path) {
    val project = openProject(dir.toString())
    assertTrue(performAction(project, "HostCodeWithMeCallMainGroup").isVisible)
    // The property is cleared in finally, so a failure does not leave the old UI on for other
    // tests.
    System.setProperty("ide.experimental.ui", "false")
    try {
      assertFalse(performAction(project, "HostCodeWithMeCallMainGroup").isVisible)
    }
    finally {
      System.clearProperty("ide.experimental.ui")
    }
  }

  @Test
  fun `the balloon id holders list the notification ids`() {
    val ids = BalloonIdsHolder.EP_NAME.extensionList.flatMap { it.getBalloonIds() }
    // containsAll lets the holders list more ids than these three.
    assertTrue(ids.containsAll(listOf("cwm.host.get.join.link.copied", "cwm.host.copy.join.link.copied", "cwm.accept.decline")), ids.toString())
  }
}
