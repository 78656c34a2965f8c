// Stand-in of the IDE host's tool window contents.
package com.intellij.ui.content

import javax.swing.JComponent

class ContentManager(val component: JComponent)
