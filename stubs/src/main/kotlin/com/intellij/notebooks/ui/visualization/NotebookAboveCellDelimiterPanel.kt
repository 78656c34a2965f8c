// Stand-in of the IDE host's notebook panel drawn above a cell (a block inlay of a notebook editor).
package com.intellij.notebooks.ui.visualization

import javax.swing.JPanel

open class NotebookAboveCellDelimiterPanel(val cellIndex: Int) : JPanel() {
  override fun toString() = "NotebookAboveCellDelimiterPanel(cell $cellIndex)"
}
