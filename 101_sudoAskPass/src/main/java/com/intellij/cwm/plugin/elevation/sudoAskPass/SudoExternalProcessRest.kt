/*
 * Binds the name sudoAskPass, given to ExternalProcessRest, to the application-wide
 * SudoExternalProcessHandlerService, which getExternalProcessHandler fetches on each call.
 */
package com.intellij.cwm.plugin.elevation.sudoAskPass

import com.intellij.externalProcessAuthHelper.ExternalProcessHandlerService
import com.intellij.externalProcessAuthHelper.ExternalProcessRest

import externalApp.sudoAskPass.SudoExternalAppHandler

internal class SudoExternalProcessRest : ExternalProcessRest<SudoExternalAppHandler>("sudoAskPass") {
  override fun getExternalProcessHandler(): ExternalProcessHandlerService<SudoExternalAppHandler> {
    return SudoExternalProcessHandlerService.getInstance()
  }
}
