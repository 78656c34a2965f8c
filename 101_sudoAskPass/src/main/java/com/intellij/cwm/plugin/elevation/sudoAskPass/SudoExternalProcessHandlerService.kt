/*
 * Application-level service that passes askpass requests from the SudoAskPassApp helper to a
 * registered handler. The base class is given a name and the helper class. handleRequest forwards
 * the request body unchanged to handleInput and returns its answer, which may be null.
 */
package com.intellij.cwm.plugin.elevation.sudoAskPass

import com.intellij.externalProcessAuthHelper.ExternalProcessHandlerService
import com.intellij.openapi.components.Service
import com.intellij.openapi.components.service

import externalApp.sudoAskPass.SudoAskPassApp
import externalApp.sudoAskPass.SudoExternalAppHandler

import kotlin.jvm.JvmStatic

@Service(Service.Level.APP)
internal class SudoExternalProcessHandlerService :
  ExternalProcessHandlerService<SudoExternalAppHandler>("intellij-sudo-askpass", SudoAskPassApp::class.java) {
  override fun handleRequest(handler: SudoExternalAppHandler, requestBody: String): String? = handler.handleInput(requestBody)

  companion object {
    @JvmStatic
    fun getInstance(): SudoExternalProcessHandlerService = service<SudoExternalProcessHandlerService>()
  }
}
