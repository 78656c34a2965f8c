/*
 * Lets a backend user file an issue. After a local yes/no warning about sensitive log content, a
 * background task collects logs, uploads the zip and opens a prefilled issue form with the upload
 * link and project description. update shows the action only when a project is present.
 * actionPerformed goes through reportIssue, which must be called on the event dispatch thread.
 */
package com.intellij.cwm.plugin.diagnostics

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.CodeWithMeBackendBundle
import com.intellij.cwm.plugin.common.actions.CWMBaseAction
import com.intellij.ide.BrowserUtil
import com.intellij.ide.IdeBundle
import com.intellij.ide.actions.SendFeedbackAction
import com.intellij.openapi.actionSystem.ActionUpdateThread
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.project.DumbAware
import com.intellij.openapi.project.Project
import com.intellij.openapi.rd.util.startUnderBackgroundProgressAsync
import com.intellij.openapi.ui.Messages
import com.intellij.util.application
import com.intellij.util.concurrency.ThreadingAssertions
import com.intellij.util.io.URLUtil
import com.jetbrains.rd.platform.diagnostics.SupportInformationUploader
import com.jetbrains.rd.platform.util.getLifetime

/**
 * Action for reporting an issue from the backend side. The action collects logs, uploads them and then opens
 * a prefilled issue form in the browser.
 */
class BackendReportIssueAction : AnAction(),
                                 CWMBaseAction,
                                 DumbAware {
  override fun getActionUpdateThread(): ActionUpdateThread = ActionUpdateThread.BGT

  override fun update(e: AnActionEvent) {
    e.presentation.setEnabledAndVisible(e.project != null)
  }

  override fun displayTextInToolbar(): Boolean = true

  override fun actionPerformed(e: AnActionEvent) {
    e.project?.let { reportIssue(it) }
  }

  companion object {
    private const val cwmYoutrackUrlTemplate = "https://youtrack.jetbrains.com/newissue?project=CWM&clearDraft=true&description=\$DESCR"

    private val logger: Logger = Logger.getInstance(BackendReportIssueAction::class.java)

    fun reportIssue(project: Project) {
      ThreadingAssertions.assertEventDispatchThread()
      // Shows the confirmation dialog under the local client id, whichever client triggered the
      // action.
      val result = ClientId.withExplicitClientId(ClientId.localId) {
        Messages.showYesNoDialog(project,
                                 IdeBundle.message("collect.logs.sensitive.text"),
                                 IdeBundle.message("collect.logs.sensitive.title"),
                                 Messages.getWarningIcon())
      }
      if (result != Messages.YES) return
      // The dialog answer is the only gate; collection and upload then run as background progress
      // tied to the application lifetime.
      application.getLifetime().startUnderBackgroundProgressAsync(IdeBundle.message("collect.logs.progress.title"), true, project = project) {
        // true asks for client logs as well as backend logs.
        val logsZip = CWMBackendCollectZippedLogsWithRemoteAction().collectLogs(project, true)
        indicator.text = CodeWithMeBackendBundle.message("progress.text.uploading.logs")
        // With no zip the task ends after the warning, and no browser page opens.
        if (logsZip == null) {
          logger.warn("nothing to upload. Logs were not collected")
          return@startUnderBackgroundProgressAsync
        }

        val logsUrl = SupportInformationUploader.uploadFile(logsZip, "cwm-${logsZip.name}", indicator)
        logger.info("Uploaded logs to $logsUrl")

        val description = SendFeedbackAction.getDescription(project)
        // The upload link comes first, followed by the trimmed description from
        // SendFeedbackAction.
        val fullDesc = "\n\nLogs (visible to JetBrains only): $logsUrl\n\n${description.trim()}"
        val reportUrl = getYouTrackUrl(fullDesc)
        logger.info("Prepared a youtrack url for reporting issue: $reportUrl")
        BrowserUtil.browse(reportUrl, project)
      }
    }

    private fun getYouTrackUrl(description: String): String {
      val descr = URLUtil.encodeURIComponent(description)
      // The whole text is percent-encoded so it cannot break the query string; for example, a
      // space becomes %20.
      val url = cwmYoutrackUrlTemplate.replace("\$DESCR", descr)
      // Encoding turns any $ in the description into %24, so a remaining $ can only be an
      // unreplaced template placeholder. This logs an error but still returns the URL.
      if (url.contains("$")) {
        logger.error("Some values were not substituted: $url")
      }
      return url
    }
  }
}
