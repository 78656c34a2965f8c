// Stand-in of the host's rd model of a UI-test robot event sent to a client.
package com.jetbrains.rd.ide.model

data class LxRobotEvent(val type: LxRobotEventType, val buttons: Int, val point: LxPoint?, val amount: Int, val keyCode: Int)
