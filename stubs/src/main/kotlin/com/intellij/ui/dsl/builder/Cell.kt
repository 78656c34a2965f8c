// Stand-in of the IDE host's UI DSL cell: one component of a row with its alignment, gaps and
// visibility binding.
package com.intellij.ui.dsl.builder

import com.intellij.openapi.observable.properties.ObservableProperty
import com.intellij.ui.dsl.gridLayout.UnscaledGaps
import java.awt.GridBagConstraints
import javax.swing.JComponent

class Cell<out T : JComponent> internal constructor(val component: T, private val row: Row, private val column: Int) {
  private var alignX: AlignX = AlignX.LEFT
  private var alignY: AlignY = AlignY.CENTER
  private var gaps = UnscaledGaps.EMPTY

  internal fun constraints() = GridBagConstraints().apply {
    gridx = column
    gridy = 0
    // Gaps go in as plain pixels here. The IDE's UI DSL scales unscaled gaps by the UI scale.
    insets = gaps.toInsets()
    weightx = if (alignX == AlignX.FILL) 1.0 else 0.0
    fill = when {
      alignX == AlignX.FILL && alignY == AlignY.FILL -> GridBagConstraints.BOTH
      alignX == AlignX.FILL -> GridBagConstraints.HORIZONTAL
      alignY == AlignY.FILL -> GridBagConstraints.VERTICAL
      else -> GridBagConstraints.NONE
    }
    anchor = when (alignY) {
      AlignY.TOP -> GridBagConstraints.NORTHWEST
      AlignY.BOTTOM -> GridBagConstraints.SOUTHWEST
      else -> when (alignX) {
        AlignX.RIGHT -> GridBagConstraints.EAST
        AlignX.CENTER -> GridBagConstraints.CENTER
        else -> GridBagConstraints.WEST
      }
    }
  }

  fun align(align: Align): Cell<T> {
    when (align) {
      is AlignX -> alignX = align
      is AlignY -> alignY = align
      is AlignBoth -> { alignX = align.alignX; alignY = align.alignY }
    }
    row.update(this)
    return this
  }

  fun customize(customGaps: UnscaledGaps): Cell<T> {
    gaps = customGaps
    row.update(this)
    return this
  }

  fun applyToComponent(task: T.() -> Unit): Cell<T> {
    component.task()
    return this
  }

  fun visible(isVisible: Boolean): Cell<T> {
    component.isVisible = isVisible
    return this
  }

  fun enabled(isEnabled: Boolean): Cell<T> {
    component.isEnabled = isEnabled
    return this
  }

  /** The component is shown while the property is true. */
  fun visibleIf(property: ObservableProperty<Boolean>): Cell<T> {
    component.isVisible = property.get()
    property.afterChange { component.isVisible = it }
    return this
  }
}
