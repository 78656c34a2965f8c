// Stand-in of the guest's connection info: the data its connection brought
// (-Dthinclient.jitsiRoomUrl gives the call room's URL).
package com.jetbrains.thinclient.connection

object ThinClientInfo {
  class ConnectionData(val jitsiRoomUrl: String?)

  @Volatile var connectionData: ConnectionData = ConnectionData(System.getProperty("thinclient.jitsiRoomUrl"))
}
