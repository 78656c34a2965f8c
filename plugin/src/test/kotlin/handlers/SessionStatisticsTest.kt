/*
 * Publishes sessionCreated for one join link on the project's message bus, then expects the
 * statistics manager's session count to be 1.
 */
package handlers

import com.intellij.cwm.plugin.join.JoinLinkData
import com.intellij.cwm.plugin.session.CodeWithMeSessionListener
import com.intellij.cwm.plugin.statistics.CwmSessionStatisticsManager
import com.intellij.openapi.components.service
import com.intellij.standin.Host
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File
import java.net.URI

class SessionStatisticsTest {
  @Test
  fun `the statistics listener counts a created session`(@TempDir dir: File) {
    val project = Host.openProject(dir.path)
    val lifetime = LifetimeDefinition()
    // The same lifetime fills both lifetime arguments.
    val data = JoinLinkData("s1", lifetime, lifetime, null, URI("http://127.0.0.1:1/s1"), null)
    // syncPublisher delivers to the listeners before it returns, so the count can be read right
    // away.
    project.messageBus.syncPublisher(CodeWithMeSessionListener.TOPIC).sessionCreated(data)
    assertEquals(1, project.service<CwmSessionStatisticsManager>().sessionsCount)
  }
}
