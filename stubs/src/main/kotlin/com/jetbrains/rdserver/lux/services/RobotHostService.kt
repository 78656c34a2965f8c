// Stand-in of the host's per-client service that answers the UI-test driver: component trees as
// HTML and robot events sent to the client.
package com.jetbrains.rdserver.lux.services

import com.jetbrains.rd.ide.model.LxRobotEventType
import java.awt.Point

interface RobotHostService {
  fun getSubtreeHierarchyLux(id: Int): String
  fun getSubtreeHierarchyBeControl(dataId: Int): String
  fun sendEvent(type: LxRobotEventType, buttons: Int, point: Point?, amount: Int, keyCode: Int)
}
