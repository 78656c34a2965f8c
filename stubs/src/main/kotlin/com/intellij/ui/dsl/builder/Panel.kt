// Stand-in of the IDE host's UI DSL panel: rows stacked top to bottom in a GridBagLayout, each
// row as wide as the panel.
package com.intellij.ui.dsl.builder

import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import javax.swing.JPanel

open class Panel(val component: JPanel) {
  private var rows = 0

  init {
    component.layout = GridBagLayout()
  }

  fun row(label: String? = null, init: Row.() -> Unit): Row {
    val row = Row()
    if (label != null) row.label(label)
    row.init()
    component.add(row.component, GridBagConstraints().apply {
      gridx = 0; gridy = rows++; weightx = 1.0; fill = GridBagConstraints.HORIZONTAL; anchor = GridBagConstraints.WEST
    })
    return row
  }

  /** A panel nested in this one, on its own row. */
  fun panel(init: Panel.() -> Unit): Panel {
    lateinit var nested: Panel
    row { nested = panel(init) }
    return nested
  }
}
