/*
 * Draws a circular outline around a square icon area; subclasses supply only the stroke, and the
 * same color field is read at every paint. Both dimensions come from one scaled width, and the
 * outline extends a scaled padding beyond the icon bounds on each side.
 */
package com.intellij.cwm.plugin.common.control.icons.newUi

import com.intellij.ui.scale.JBUIScale
import com.intellij.util.ui.JBUI

import java.awt.BasicStroke
import java.awt.Color
import java.awt.Component
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.RenderingHints
import java.awt.geom.RoundRectangle2D

abstract class AbstractLineIcon protected constructor(override var color: Color?, private val unscaledWidth: Int) : ColoredIcon {
  /**
   * Scaled once when the icon is created, so a later change of UI scale is not picked up by
   * existing instances.
   */
  private val padding = JBUIScale.scale(4f)

  override fun getIconWidth() = JBUI.scale(unscaledWidth)

  override fun getIconHeight() = JBUI.scale(unscaledWidth)

  override fun paintIcon(c: Component, g: Graphics, x: Int, y: Int) {
    (g.create() as Graphics2D).run {
      setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON)
      // For a width of 16 at scale 1, padding 4 gives 16 + 8 = 24.
      val w = iconWidth + 2 * padding
      val h = iconHeight + 2 * padding
      stroke = this@AbstractLineIcon.stroke
      color = this@AbstractLineIcon.color
      // Arc sizes equal to the full width and height turn the rounded rectangle into an ellipse,
      // here a circle of diameter 24 starting at (x-4, y-4).
      draw(RoundRectangle2D.Float(x - padding, y - padding, w, h, w, h))
      dispose()
    }
  }

  abstract val stroke: BasicStroke
}
