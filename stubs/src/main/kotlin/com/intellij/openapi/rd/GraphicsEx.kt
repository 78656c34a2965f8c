// Stand-in of the IDE host's graphics helpers.
package com.intellij.openapi.rd

import java.awt.Color
import java.awt.Graphics2D
import java.awt.Rectangle

fun Graphics2D.fill2DRect(rect: Rectangle, color: Color?) {
  val old = this.color
  this.color = color
  fillRect(rect.x, rect.y, rect.width, rect.height)
  this.color = old
}
