package com.intellij.cwm.frontend.users

import com.intellij.cwm.plugin.common.users.UserManager
import com.intellij.openapi.project.Project
import com.intellij.openapi.startup.ProjectActivity
import com.jetbrains.thinclient.connection.ThinClientInfo

/** Binds the guest's user manager to the session's user model that the guest's connection brought. */
class ThinClientUserModelBinder : ProjectActivity {
  override suspend fun execute(project: Project) {
    (UserManager.getInstance(project) as ThinClientUserManager).bindWithModel(ThinClientInfo.userModel)
  }
}
