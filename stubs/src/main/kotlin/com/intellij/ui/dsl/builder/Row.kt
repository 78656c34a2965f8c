// Stand-in of the IDE host's UI DSL row: cells laid left to right in a GridBagLayout; a cell aligned
// to FILL takes the free width, otherwise the free width stays at the right end.
package com.intellij.ui.dsl.builder

import java.awt.GridBagConstraints
import java.awt.GridBagLayout
import java.awt.event.ActionEvent
import javax.swing.Box
import javax.swing.Icon
import javax.swing.JButton
import javax.swing.JComponent
import javax.swing.JLabel
import javax.swing.JPanel

class Row {
  val component: JPanel = JPanel(GridBagLayout()).apply { isOpaque = false }
  private var cells = 0
  private val filler = Box.createHorizontalGlue()

  fun <T : JComponent> cell(component: T): Cell<T> {
    val cell = Cell(component, this, cells++)
    this.component.remove(filler)
    this.component.add(component, cell.constraints())
    // The filler takes the free width unless a FILL cell is there (weights are shared by ratio).
    this.component.add(filler, GridBagConstraints().apply { gridx = 1000; weightx = 0.0001; fill = GridBagConstraints.HORIZONTAL })
    return cell
  }

  internal fun update(cell: Cell<*>) {
    (component.layout as GridBagLayout).setConstraints(cell.component, cell.constraints())
    component.revalidate()
  }

  fun label(text: String): Cell<JLabel> = cell(JLabel(text))

  fun icon(icon: Icon): Cell<JLabel> = cell(JLabel(icon))

  /** Wrapped text, about [maxLineLength] characters a line (an HTML label, which wraps to its width). */
  fun text(text: String, maxLineLength: Int = 70): Cell<JLabel> {
    val label = JLabel()
    val width = label.getFontMetrics(label.font).charWidth('n') * maxLineLength.coerceAtMost(text.length.coerceAtLeast(1))
    val escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>")
    label.text = "<html><body style='width: ${width}px'>$escaped</body></html>"
    return cell(label)
  }

  fun button(text: String, actionListener: (event: ActionEvent) -> Unit): Cell<JButton> =
    cell(JButton(text).apply { addActionListener { actionListener(it) } })

  fun panel(init: Panel.() -> Unit): Panel {
    val nested = Panel(JPanel().apply { isOpaque = false })
    nested.init()
    cell(nested.component)
    return nested
  }
}
