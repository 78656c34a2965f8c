// Stand-in of the host's rd model through which the backend drives a client's UI-test robot. The
// stand-in client's robot shows each event it gets.
package com.jetbrains.rd.ide.model

import com.jetbrains.rd.framework.IProtocol
import com.jetbrains.rd.framework.impl.RdCall
import com.intellij.standin.Host
import java.util.concurrent.ConcurrentHashMap

class LuxRobotModel(protocol: IProtocol) {
  val robotEvent: RdCall<LxRobotEvent, Unit> = RdCall { event -> Host.show("robot", "${protocol.name}: $event") }
}

private val models = ConcurrentHashMap<IProtocol, LuxRobotModel>()

val IProtocol.luxRobotModel: LuxRobotModel get() = models.getOrPut(this) { LuxRobotModel(this) }
