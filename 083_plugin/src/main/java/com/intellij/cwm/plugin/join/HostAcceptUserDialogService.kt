/*
 * Supplies the host-side accept-user dialog by overriding the base service's factory to build a
 * CWMHostAcceptUserDialog from the project, user name and client id.
 */
package com.intellij.cwm.plugin.join

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.ui.AcceptUserDialogService
import com.intellij.cwm.plugin.common.ui.CWMBaseAcceptUserDialog
import com.intellij.openapi.project.Project

class HostAcceptUserDialogService : AcceptUserDialogService() {

  override fun createAcceptUserDialog(project: Project, userName: String, clientId: ClientId): CWMBaseAcceptUserDialog {
    return CWMHostAcceptUserDialog(project, userName, clientId)
  }

}
