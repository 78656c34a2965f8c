package com.intellij.cwm.plugin.common.toolbar

import com.intellij.openapi.actionSystem.AnAction
import com.intellij.openapi.actionSystem.DefaultActionGroup
import com.jetbrains.codeWithMe.model.RdUserModel

/** A user of the session as a row of the start-session popup, with the actions offered for them. */
class RdUserActionGroup(val user: RdUserModel, actions: List<AnAction>) : DefaultActionGroup(user.name, true) {
  init {
    addAll(actions)
  }
}
