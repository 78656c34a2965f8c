/*
 * Handles list events for connectable users, binding the connected state of the one user whose
 * model matches the follow-me manager's to that manager's connected property.
 */
package com.intellij.cwm.plugin.users

import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IProperty
import com.jetbrains.rd.util.reactive.IViewableList
import com.jetbrains.rd.util.reactive.flowInto

private class FollowMeUserListener(val followMeManagerRdUser: RdUserModel,
                                   val followMeManagerConnectedProperty: IProperty<Boolean>,
                                   val followMeManagerUserLifetime: Lifetime) :
  (IViewableList.Event<ConnectableUser>) -> Unit {
  override fun invoke(event: IViewableList.Event<ConnectableUser>) {
    // Removal events carry no new value, so they are ignored.
    val user = event.newValueOpt ?: return
    if (user.user == followMeManagerRdUser) {
      // The binding ends when the manager's user lifetime terminates.
      followMeManagerConnectedProperty.flowInto(followMeManagerUserLifetime, user.connected)
    }
  }
}
