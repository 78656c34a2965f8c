// Stand-in of the host's rd model of a screen point.
package com.jetbrains.rd.ide.model

data class LxPoint(val x: Int, val y: Int)
