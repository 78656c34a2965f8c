// Stand-in of the IDE host's way of running a local command with sudo (extension point
// com.intellij.localSudoCommandProvider; the host takes the first available one). The host's
// own way is not stood in: not available.
package com.intellij.execution.sudo

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.openapi.extensions.ExtensionPointName

open class LocalSudoCommandProvider {
  open fun isAvailable(): Boolean = false

  open fun sudoCommand(wrappedCommand: GeneralCommandLine, prompt: String): GeneralCommandLine? = null

  companion object {
    @JvmField val EP_NAME = ExtensionPointName<LocalSudoCommandProvider>("com.intellij.localSudoCommandProvider")
  }
}
