package com.intellij.cwm.plugin.common.ui

import com.intellij.codeWithMe.ClientId
import com.intellij.openapi.components.service
import com.intellij.openapi.project.Project

/** Makes the dialog that asks the host whether a user may join; the host side registers its own. */
abstract class AcceptUserDialogService {
  abstract fun createAcceptUserDialog(project: Project, userName: String, clientId: ClientId): CWMBaseAcceptUserDialog

  companion object {
    fun getInstance(): AcceptUserDialogService = service()
  }
}
