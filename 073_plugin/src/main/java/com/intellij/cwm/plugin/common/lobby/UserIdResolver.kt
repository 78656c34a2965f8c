package com.intellij.cwm.plugin.common.lobby

import com.jetbrains.codeWithMe.lobby.UserInfo

/** The name by which the lobby tells one user from another. */
object UserIdResolver {
  fun getUniqueName(userInfo: UserInfo): String = "${userInfo.name} (${userInfo.getSubject()})"
}
