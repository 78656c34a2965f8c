// Stand-in of the IDE host's editor window (one split).
package com.intellij.openapi.fileEditor.impl

class EditorWindow(val tabbedPane: EditorTabbedContainer)
