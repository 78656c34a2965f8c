// Stand-in of the IDE host's editor area: a single window.
package com.intellij.openapi.fileEditor.impl

import java.awt.BorderLayout
import javax.swing.JPanel

class EditorsSplitters(val currentWindow: EditorWindow?) : JPanel(BorderLayout())
