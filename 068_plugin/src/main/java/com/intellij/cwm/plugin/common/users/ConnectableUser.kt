package com.intellij.cwm.plugin.common.users

import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.reactive.IProperty

/** A session user with its connection state. */
class ConnectableUser(val user: RdUserModel, val connected: IProperty<Boolean>) {
  override fun toString() = "$user(connected=${connected.value})"
}
