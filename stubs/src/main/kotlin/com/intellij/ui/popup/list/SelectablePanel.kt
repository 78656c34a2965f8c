// Stand-in of the IDE host's selectable list row: paints its selection colour as a rounded
// highlight inside its insets.
package com.intellij.ui.popup.list

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Graphics
import java.awt.Insets
import javax.swing.JComponent
import javax.swing.JPanel

class SelectablePanel : JPanel(BorderLayout()) {
  var selectionColor: Color? = null
  private var selectionInsets = Insets(0, 0, 0, 0)

  fun setSelectionInsets(insets: Insets) { selectionInsets = insets }

  override fun paintComponent(g: Graphics) {
    super.paintComponent(g)
    val color = selectionColor ?: return
    val i = insets
    g.color = color
    // The corner arc is always 8 pixels here. The IDE's panel takes it from its selectionArc
    // setting.
    g.fillRoundRect(i.left + selectionInsets.left, i.top + selectionInsets.top,
                    width - i.left - i.right - selectionInsets.left - selectionInsets.right,
                    height - i.top - i.bottom - selectionInsets.top - selectionInsets.bottom, 8, 8)
  }

  companion object {
    @JvmStatic fun wrap(component: JComponent, background: Color? = null): SelectablePanel = SelectablePanel().apply {
      this.background = background
      add(component, BorderLayout.CENTER)
    }
  }
}
