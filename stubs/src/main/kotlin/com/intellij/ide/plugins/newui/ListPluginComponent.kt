// Stand-in of the IDE host's plug-in list row: only its selection colour.
package com.intellij.ide.plugins.newui

import java.awt.Color

object ListPluginComponent {
  @JvmField val SELECTION_COLOR: Color = Color(0xD5E1FF)
}
