// Stand-in of the IDE host's editor tabs.
package com.intellij.ui.tabs.impl

open class JBEditorTabs : JBTabsImpl()
