/*
 * The host's join dialog, with Accept and Decline buttons, asks whether the named guest may join
 * this project and keeps the guest's client id.
 */
package com.intellij.cwm.plugin.join

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.ui.CWMBaseAcceptUserDialog
import com.intellij.openapi.project.Project

/** The host's question: may this guest join the project? */
class CWMHostAcceptUserDialog(project: Project, userName: String, val clientId: ClientId) : CWMBaseAcceptUserDialog(project, userName) {
  init {
    title = "Guest Wants to Join"
    setOKButtonText("Accept")
    setCancelButtonText("Decline")
    // init comes last, so the title and button texts are set before the dialog is built.
    init()
  }

  override val question: String
    get() = "$userName wants to join ${project.name}."
}
