/*
 * Takes the robot driver service of guest Rob and checks its hierarchy dumps and its event
 * forwarding. A panel holding an invisible label is turned into a backend model to get a data id,
 * and the dump for that id must carry the id and target attributes and include the hidden label.
 * Unknown ids give an empty string, and a key press event ends up logged in Host.shown.
 */
package handlers

import com.intellij.standin.ClientSessions
import com.intellij.standin.Host
import com.intellij.standin.waitForEdt
import com.jetbrains.rd.ide.model.LxRobotEventType
import com.jetbrains.rd.util.lifetime.LifetimeDefinition
import com.jetbrains.rdserver.lux.services.RobotHostService
import com.jetbrains.rdserver.ui.converters.TrackOptions
import com.jetbrains.rdserver.ui.converters.toBeModel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import java.awt.Point
import javax.swing.JLabel
import javax.swing.JPanel

class RobotHostServiceTest {
  @AfterEach
  fun leave() = ClientSessions.removeAllGuests()

  @Test
  fun `the driver service of a guest answers its calls`() {
    val session = ClientSessions.addGuest("Rob")
    val robot = session.getService(RobotHostService::class.java)
    val panel = JPanel().apply { add(JLabel("hidden").apply { isVisible = false }) }
    // The model is tracked for Rob's session, which is how the robot service can find its data id.
    val dataId = panel.toBeModel(TrackOptions(session), LifetimeDefinition()).dataId

    val html = robot.getSubtreeHierarchyBeControl(dataId)
    assertTrue(html.contains("beControlDataId=\"$dataId\"") && html.contains("backend_refId=") && html.contains("rdTarget=\"BACKEND\""), html)
    assertTrue(html.contains("visible_text=\"hidden\""), "invisible components are included: $html")
    // -1 matches no model, and both dump kinds return empty text for it.
    assertEquals("", robot.getSubtreeHierarchyBeControl(-1))
    assertEquals("", robot.getSubtreeHierarchyLux(-1))

    robot.sendEvent(LxRobotEventType.KeyPress, 0, Point(3, 4), 0, 65)
    // The event is awaited on the EDT so it has finished before Host.shown is read.
    waitForEdt()
    assertTrue(Host.shown.contains("robot: Rob: LxRobotEvent(type=KeyPress, buttons=0, point=LxPoint(x=3, y=4), amount=0, keyCode=65)"))
  }
}
