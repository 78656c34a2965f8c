// Stand-in of the IDE host's plugin manager: the stand-in host never runs from sources.
package com.intellij.ide.plugins

object PluginManagerCore {
  @JvmStatic fun isRunningFromSources(): Boolean = false
}
