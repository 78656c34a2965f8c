// Stand-in of the IDE host's tabs.
package com.intellij.ui.tabs

interface JBTabs
