// Stand-in of the IDE host's editor tab container.
package com.intellij.openapi.fileEditor.impl

import com.intellij.ui.tabs.JBTabs

class EditorTabbedContainer(val tabs: JBTabs)
