// Stand-in of the host's conversions of AWT values to the rd model.
@file:JvmName("LuxConverters")
package com.jetbrains.rd.platform.codeWithMe.lux

import com.jetbrains.rd.ide.model.LxPoint
import java.awt.Point

fun Point.toLx(): LxPoint = LxPoint(x, y)
