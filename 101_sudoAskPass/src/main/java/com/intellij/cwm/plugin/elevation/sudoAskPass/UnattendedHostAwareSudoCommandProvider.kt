/*
 * Builds sudo command lines that, in unattended host mode, get the password through an askpass
 * callback script instead of the default local prompt. Outside that mode, both methods defer to
 * LocalSudoCommandProvider. In unattended mode, sudoCommand registers a new
 * SudoExternalAppHandlerImpl with the handler service. It then puts the script path, the handler
 * id and the IDE port into the sudo process's environment, so the script can reach that handler.
 */
package com.intellij.cwm.plugin.elevation.sudoAskPass

import com.intellij.execution.configurations.GeneralCommandLine
import com.intellij.execution.sudo.LocalSudoCommandProvider
import com.intellij.execution.util.ExecUtil
import com.intellij.externalProcessAuthHelper.PassthroughAuthenticationGate
import com.intellij.externalProcessAuthHelper.ScriptGeneratorImpl
import com.intellij.openapi.util.SystemInfo
import com.intellij.openapi.util.io.PathExecLazyValue
import com.intellij.util.application
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import org.jetbrains.annotations.Nls

import java.util.function.Supplier

internal class UnattendedHostAwareSudoCommandProvider : LocalSudoCommandProvider() {
  override fun isAvailable(): Boolean = if (UnattendedHostManager.isUnattendedMode()) Availability.isSudoAvailable() else super.isAvailable()

  override fun sudoCommand(wrappedCommand: GeneralCommandLine, prompt: @Nls String): GeneralCommandLine? {
    if (!UnattendedHostManager.isUnattendedMode()) {
      return super.sudoCommand(wrappedCommand, prompt)
    }

    if (!Availability.isSudoAvailable()) {
      return null
    }

    val sudoService = SudoExternalProcessHandlerService.getInstance()
    val scriptPath = sudoService.getCallbackScriptPath("sudo-askpass", ScriptGeneratorImpl(), false)
    val authenticationGate = PassthroughAuthenticationGate.getInstance()
    val authenticator = SudoExternalAppHandlerImpl(null, authenticationGate)
    val handlerUUID = sudoService.registerHandler(authenticator, application)
    val port = sudoService.idePort

    val wrappedCmdAsArg = buildList {
      add(wrappedCommand.exePath)
      addAll(wrappedCommand.parametersList.list)
    }

    // --askpass makes sudo run the program named in SUDO_ASKPASS to get the password. -- ends
    // sudo's option parsing, so the env prefix and the wrapped executable and its parameters pass
    // through as given.
    val sudoCmdLine = GeneralCommandLine(listOf("sudo", "--askpass") + listOf("--")
                                         + ExecUtil.envCommand(wrappedCommand)
                                         + wrappedCmdAsArg)
      .withEnvironment(mapOf(
        "SUDO_ASKPASS" to scriptPath.absolutePath,
        "INTELLIJ_SUDO_ASKPASS_HANDLER" to handlerUUID.toString(),
        "INTELLIJ_SUDO_ASKPASS_PORT" to port.toString(),
      ))

    return sudoCmdLine
  }

  private object Availability {
    private val hasSudo: Supplier<Boolean> = PathExecLazyValue.create("sudo")

    /**
     * Non-Unix systems report false without evaluating the lazy check for sudo.
     */
    fun isSudoAvailable(): Boolean = if (SystemInfo.isUnix) hasSudo.get() else false
  }
}
