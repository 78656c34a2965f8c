// Stand-in of the IDE host's link-label listener.
package com.intellij.ui.components.labels

fun interface LinkListener {
  fun linkSelected(source: LinkLabel, linkData: Any?)
}
