/*
 * Answers a sudo askpass request by showing a password dialog and returning what the user typed,
 * or null if the dialog yields nothing. handleInput runs the work through the authentication
 * gate's waitAndCompute. doHandleInput builds the dialog, and askUserOnEdt runs it on the event
 * dispatch thread, blocking the caller until the dialog closes.
 */
package com.intellij.cwm.plugin.elevation.sudoAskPass

import com.intellij.externalProcessAuthHelper.AuthenticationGate
import com.intellij.openapi.application.ModalityState
import com.intellij.openapi.application.invokeAndWaitIfNeeded
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.intellij.openapi.ui.Messages
import com.jetbrains.rdserver.CodeWithMePluginBundle

import externalApp.sudoAskPass.SudoExternalAppHandler

internal class SudoExternalAppHandlerImpl(
  private val project: Project?,
  private val authenticationGate: AuthenticationGate,
) : SudoExternalAppHandler {
  override fun handleInput(description: String): String? {
    LOG.debug("handleInput: $description")
    return authenticationGate.waitAndCompute { doHandleInput(description) }
  }

  private fun doHandleInput(description: String): String? = askUserOnEdt {
    Messages.showPasswordDialog(project, description,
                                CodeWithMePluginBundle.message("sudo.password.dialog.title"), null)
  }

  /**
   * Runs [query] on the EDT with [ModalityState.any] and waits for its result.
   */
  private fun askUserOnEdt(query: () -> String?): String? {
    // ModalityState.any lets the dialog run even while another modal dialog is open, so the
    // request is not stalled.
    return invokeAndWaitIfNeeded(ModalityState.any(), query)
  }

  companion object {
    private val LOG: Logger = logger<SudoExternalAppHandlerImpl>()
  }
}
