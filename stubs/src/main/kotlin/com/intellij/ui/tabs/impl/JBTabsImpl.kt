// Stand-in of the IDE host's tabs component: a panel that shows the selected tab's component.
package com.intellij.ui.tabs.impl

import com.intellij.ui.tabs.JBTabs
import java.awt.BorderLayout
import javax.swing.JComponent
import javax.swing.JPanel

open class JBTabsImpl : JPanel(BorderLayout()), JBTabs {
  var borderThickness: Int = 1

  fun select(component: JComponent?) {
    removeAll()
    if (component != null) add(component, BorderLayout.CENTER)
    revalidate()
  }
}
