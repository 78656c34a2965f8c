// Stand-in of the IDE host's process helpers: the sudo wrapping (through the first available
// LocalSudoCommandProvider) and the `env` prefix for a command's own environment.
package com.intellij.execution.util

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.sudo.LocalSudoCommandProvider

object ExecUtil {
  /** The command line that runs [commandLine] with sudo, or null when no way of doing so is available. */
  @JvmStatic fun sudoCommand(commandLine: GeneralCommandLine, prompt: String): GeneralCommandLine? =
    LocalSudoCommandProvider.EP_NAME.extensionList.firstOrNull { it.isAvailable() }?.sudoCommand(commandLine, prompt)

  @JvmStatic fun envCommand(commandLine: GeneralCommandLine): List<String> =
    if (commandLine.environment.isEmpty()) emptyList()
    else listOf("env") + commandLine.environment.map { (k, v) -> "$k=$v" }
}
