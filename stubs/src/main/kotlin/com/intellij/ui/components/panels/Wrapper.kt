// Stand-in of the IDE host's wrapper panel: holds one component, which can be swapped.
package com.intellij.ui.components.panels

import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class Wrapper() : JPanel(BorderLayout()) {
  constructor(content: JComponent) : this() { setContent(content) }

  var targetComponent: JComponent? = null
    private set

  fun setContent(content: JComponent?) {
    if (content === targetComponent) return
    removeAll()
    targetComponent = content
    if (content != null) add(content, BorderLayout.CENTER)
    revalidate()
    repaint()
  }
}
