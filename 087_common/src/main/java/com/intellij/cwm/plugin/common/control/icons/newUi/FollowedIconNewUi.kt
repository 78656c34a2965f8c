/*
 * Gives the circular line icon a dashed outline with round caps and joins, rebuilt from a scaled
 * border width on each read.
 */
package com.intellij.cwm.plugin.common.control.icons.newUi

import com.intellij.ui.scale.JBUIScale

import java.awt.BasicStroke
import java.awt.Color

class FollowedIconNewUi(color: Color?, unscaledWidth: Int) : AbstractLineIcon(color, unscaledWidth) {
  override val stroke: BasicStroke
    get() = BasicStroke(borderWidth, BasicStroke.CAP_ROUND, BasicStroke.JOIN_ROUND, 2f, floatArrayOf(4f), 3f)

  private val borderWidth = JBUIScale.scale(2f)
}
