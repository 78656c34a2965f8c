// Stand-in of the guest's connection info: the data its connection brought
// (-Dthinclient.jitsiRoomUrl gives the call room's URL) and the session's user model, whose
// host end the launcher's guest steps play (GuestSteps.kt).
package com.jetbrains.thinclient.connection

import com.jetbrains.codeWithMe.model.UserModel

object ThinClientInfo {
  class ConnectionData(val jitsiRoomUrl: String?)

  @Volatile var connectionData: ConnectionData = ConnectionData(System.getProperty("thinclient.jitsiRoomUrl"))

  @Volatile var userModel: UserModel = UserModel()
}
