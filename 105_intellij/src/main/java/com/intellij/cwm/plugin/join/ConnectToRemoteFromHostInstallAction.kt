/*
 * Asks the user for a join link in an input dialog, parses it as a URI and passes it to
 * ConnectToRemoteFromHostService.connect. Cancelling the dialog does nothing, and text that is not
 * a valid URI shows an error dialog instead.
 */
package com.intellij.cwm.plugin.join

import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.ui.Messages
import com.intellij.ui.ExperimentalUI
import com.jetbrains.rd.platform.codeWithMe.CodeWithMePlatformBundle
import com.jetbrains.rdserver.CodeWithMePluginBundle
import java.net.URI
import java.net.URISyntaxException

class ConnectToRemoteFromHostInstallAction : AnAction(), DumbAware {
  override fun actionPerformed(e: AnActionEvent) {
    val text = Messages.showInputDialog(
      CodeWithMePluginBundle.message("message.enter.join.link"),
      CodeWithMePlatformBundle.message("product.name"),
      null) ?: return

    // Surrounding spaces are trimmed first, so spaces pasted along with a link do not make it
    // invalid.
    val uriLink = try {
      URI(text.trim())
    }
    catch (ex: URISyntaxException) {
      // If the exception has no message, the raw input is shown as the error text.
      Messages.showErrorDialog(e.project, ex.message ?: text, CodeWithMePlatformBundle.message("product.name"))
      return
    }
    ConnectToRemoteFromHostService.getInstance().connect(uriLink, e.project)
  }

  /**
   * update runs on a background thread, so it must not need the UI thread.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // In the new UI the action shows no icon; otherwise it keeps the template icon.
    e.presentation.icon = if (ExperimentalUI.isNewUI()) null else templatePresentation.icon
    // hidden while this project already has a join link
    e.presentation.setEnabledAndVisible(
      e.project == null || RdServerJoinLinkManager.getInstance(e.project!!).getExistingJoinLink() == null
    )
  }
}
