// Stand-in of the host's log collection: zips the files of the log folder (PathManager.getLogPath).
// The stand-in host has no client processes, so there are no client logs to add.
package com.jetbrains.rdserver.diagnostics

import com.intellij.openapi.application.PathManager
import com.intellij.openapi.project.Project
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream

/** A zip of the host's logs, or null when there are none. */
suspend fun collectLogsBackend(project: Project?, collectClientLogs: Boolean): File? = withContext(Dispatchers.IO) {
  val logDir = File(PathManager.getLogPath())
  val logs = logDir.walkTopDown().filter { it.isFile }.toList()
  if (logs.isEmpty()) return@withContext null
  val zip = File.createTempFile("logs-" + SimpleDateFormat("yyyyMMdd-HHmmss").format(Date()) + "-", ".zip")
  ZipOutputStream(zip.outputStream()).use { out ->
    for (log in logs) {
      out.putNextEntry(ZipEntry(log.relativeTo(logDir).invariantSeparatorsPath))
      log.inputStream().use { it.copyTo(out) }
      out.closeEntry()
    }
  }
  zip
}
