// Stand-in of the host's "collect logs" action base: collects the zip (with the clients' logs when
// a remote session can give them) and tells where it is in a notification.
package com.jetbrains.rd.platform.codeWithMe.diagnostics

import com.intellij.notification.Notification
import com.intellij.notification.NotificationType
import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.AnActionEvent
import com.intellij.openapi.project.Project
import kotlinx.coroutines.runBlocking
import java.io.File

abstract class CollectZippedLogsWithRemoteActionBase : AnAction() {
  abstract fun getProductName(project: Project?): String

  abstract suspend fun collectLogs(project: Project?, collectClientLogs: Boolean): File?

  abstract fun canCollectRemoteLogs(project: Project?): Boolean

  override fun actionPerformed(e: AnActionEvent) {
    val project = e.project
    // The host collects under a modal progress; the stand-in simply waits.
    val zip = runBlocking { collectLogs(project, canCollectRemoteLogs(project)) }
    val content = zip?.let { "Logs of ${getProductName(project)} are in ${it.path}" } ?: "There are no logs to collect"
    Notification("Collect Logs", "Collect Logs", content, if (zip != null) NotificationType.INFORMATION else NotificationType.WARNING).notify(project)
  }
}
