package com.intellij.cwm.plugin.permissions

import com.jetbrains.rdserver.permissions.PermissionModel

/** The guest permissions as the usage statistics record them. */
fun PermissionModel.toStatisticsData(): Map<String, String> = mapOf(
  "files" to fileAccess.name, "terminal" to terminalAccess.name, "run" to runAccess.name,
  "toolWindows" to toolWindowAccess.name, "excludedFiles" to excludedFiles.size.toString())
