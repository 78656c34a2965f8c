/*
 * Creates a Code With Me join link for a project and copies it to the clipboard. update hides the
 * action when this project already has a link and disables it while any open project has one.
 * actionPerformed either forwards the event to the action registered as "CWMHostShowPopupAction"
 * or calls the companion getJoinLink. That method runs a fixed chain of checks before it requests
 * the link: the settings switch, then the EULA, then an optional permissions dialog. It then
 * reacts to the result by showing error dialogs, offering a retry, or copying the link and running
 * a success callback. Subclasses can change the menu text and how the link is obtained.
 */
package com.intellij.cwm.plugin.join

import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.CodeWithMeAvailabilityService
import com.intellij.cwm.plugin.common.lobby.LobbySessionsLimitReachedException
import com.intellij.cwm.plugin.common.toolbar.CWMPopupHandler
import com.intellij.cwm.plugin.common.users.UserNotifications
import com.intellij.cwm.plugin.internal.CwmEULA
import com.intellij.cwm.plugin.options.CodeWithMeSystemSettings
import com.intellij.cwm.plugin.permissions.PermissionsDialog
import com.intellij.cwm.plugin.ui.CWMHostNotifications
import com.intellij.openapi.actionSystem.ActionManager
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.ide.CopyPasteManager
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.project.ProjectManager
import com.intellij.openapi.ui.Messages
import com.intellij.remoteDev.downloader.exceptions.CodeWithMeDownloaderExceptionHandler
import com.intellij.remoteDev.downloader.exceptions.CodeWithMeUnavailableException
import com.intellij.remoteDev.downloader.exceptions.LobbyConnectionRefused
import com.intellij.util.application
import com.intellij.util.concurrency.annotations.RequiresEdt
import com.intellij.util.ui.TextTransferable
import com.jetbrains.rd.platform.codeWithMe.PlatformSplitBundle
import java.net.URI
import java.util.concurrent.CompletionStage

open class GetJoinLinkAction : AnAction(), DumbAware {

  /**
   * Only applied when the action is invoked from a context menu; subclasses can override it to
   * supply other text.
   */
  protected open val actionText: String = CodeWithMeBackendBundle.message("action.CWMHostOpenSettingsAction.popup.text")

  /**
   * update runs on a background thread, so it may query services and walk every open project
   * without blocking the UI.
   */
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    // Checked first, so unavailable installations never touch the join link managers below.
    if (!CodeWithMeAvailabilityService.isAvailable()) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    val project = e.project
    if (project == null) {
      e.presentation.isEnabledAndVisible = false
      return
    }

    if (e.isFromContextMenu) {
      e.presentation.text = actionText
    }

    // Example: with projects A and B open and only A holding a link, the action is hidden in A and
    // visible but disabled in B.
    val noExistingLink = RdServerJoinLinkManager.getInstance(project).getExistingJoinLink() == null
    val anyHasExistingLink = ProjectManager.getInstance().openProjects
      .any { RdServerJoinLinkManager.getInstance(it).getExistingJoinLink() != null }

    // action is hidden if this project already has a session and disabled if any open project has one
    e.presentation.isVisible = noExistingLink
    e.presentation.isEnabled = !anyHasExistingLink
  }

  /**
   * Without a project in the event context nothing happens.
   */
  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project ?: return

    if (CWMPopupHandler.showNewStartSessionPopup) {
      ActionManager.getInstance().getAction("CWMHostShowPopupAction").actionPerformed(e)
    } else {
      // The lambda calls the overridable getJoinLink(project), so subclasses reuse all the checks
      // and error handling while changing where the link comes from.
      getJoinLink(project, true, getJoinLink = { getJoinLink(project) }) {
        UserNotifications.showGreenNotification(project, CWMHostNotifications.DisplayId.GET_JOIN_LINK_COPIED.value,
                                                CodeWithMeBackendBundle.message("notification.join.link.copied"))
      }
    }
  }

  /**
   * By default the link comes from the project's RdServerJoinLinkManager.
   */
  protected open fun getJoinLink(project: Project): CompletionStage<URI> {
    return RdServerJoinLinkManager.getInstance(project).getJoinLink()
  }

  companion object {

    /**
     * Must run on the EDT because the gate checks show modal dialogs. If any check fails it
     * returns before getJoinLink is invoked, so no link request is made.
     */
    @RequiresEdt
    fun getJoinLink(project: Project, showDialog: Boolean, getJoinLink: () -> CompletionStage<URI>, onSuccessNotification: () -> Unit) {
      val codeWithMeSettings = service<CodeWithMeSystemSettings>()
      val isCodeWithMeModuleAvailable = codeWithMeSettings.isCodeWithMeEnabled
      if (!isCodeWithMeModuleAvailable.value) {
        logger.info("Code with is disabled")
        Messages.showErrorDialog(project, CodeWithMeBackendBundle.message("notification.code.with.me.disabled"), PlatformSplitBundle.message("product.name"))
        return
      }
      // Thanks to short-circuiting, the EULA dialog appears only when the EULA is not yet
      // accepted; declining it aborts.
      if (!CwmEULA.isAccepted() &&
          !CwmEULA.showEulaAcceptanceDialog()) {
        logger<GetJoinLinkAction>().warn("CWM EULA declined, will not create join link")
        return
      }

      // When showDialog is false the permissions dialog is skipped; cancelling it aborts.
      if (showDialog && !PermissionsDialog(project, true).showAndGet()) {
        return
      }

      // The request starts only after every gate has passed.
      val joinLinkFuture: CompletionStage<URI> = getJoinLink()

      // handleAsync runs this handler on the stage's default async executor rather than the EDT,
      // which is why dialogs below are posted with invokeLater. Exactly one branch runs: specific
      // exception types first, then any other exception, then success.
      joinLinkFuture.handleAsync { joinLink, exception ->
        if (exception is LobbyConnectionRefused) {
          logger.info("Failed to connect to a lobby server: " + exception.cause?.message, exception.cause)
          application.invokeLater {
            // Falls back from the exception's own message to its cause's message, then to a fixed
            // placeholder text.
            val message = exception.message ?: exception.cause?.message ?: "<error message is not available>"
            Messages.showErrorDialog(project, CodeWithMeBackendBundle.message("notification.join.link.error", message),
                                     PlatformSplitBundle.message("product.name"))
          }
        }
        else if (exception is LobbySessionsLimitReachedException) {
          logger.info("Sessions limit reached on lobby server: " + exception.message, exception)
          application.invokeLater {
            // On RETRY the whole flow restarts from the settings check, including the permissions
            // dialog, with the same link supplier and success callback. The inner invokeLater
            // schedules that restart as a separate event after the limit dialog has returned.
            if (CWMHostNotifications.showSessionsLimitDialog(project) == CWMHostNotifications.SessionsLimitDialogResult.RETRY) {
              application.invokeLater {
                getJoinLink(project, true, getJoinLink, onSuccessNotification)
              }
            }
          }
        }
        else if (exception is CodeWithMeUnavailableException) {
          logger.info("Code With Me is forbidden for this user: " + exception.message, exception)
          CodeWithMeDownloaderExceptionHandler.handle(PlatformSplitBundle.message("product.name"), exception)
        }
        else if (exception != null) {
          logger.warn("Error creating join link: " + exception.message, exception)
          application.invokeLater {
            val message = exception.message ?: "<error message is not available>"
            Messages.showErrorDialog(project,
                                     CodeWithMeBackendBundle.message("notification.join.link.error", message),
                                     PlatformSplitBundle.message("product.name"))
          }
        }
        else {
          // A null exception is treated as success, so joinLink is expected to be non-null here.
          val textTransferable = TextTransferable(joinLink!!.toString())
          CopyPasteManager.getInstance().setContents(textTransferable)

          // Called on the async handler thread, not the EDT.
          onSuccessNotification()
        }
      }
    }
  }
}

private val logger = Logger.getInstance(GetJoinLinkAction::class.java)
