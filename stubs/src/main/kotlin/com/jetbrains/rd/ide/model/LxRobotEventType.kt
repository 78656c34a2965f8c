// Stand-in of the host's rd model of the kinds of UI-test robot events.
package com.jetbrains.rd.ide.model

enum class LxRobotEventType { MousePress, MouseRelease, MouseClick, MouseMove, MouseWheel, KeyPress, KeyRelease, KeyType }
