/*
 * Reports a guest's connection and disconnection in a client project session to two sinks: the
 * lobby, through the session's SessionClient, and usage statistics, through
 * CodeWithMeLifecycleLogger. onGuestConnected captures the wire, transport info, session id and
 * session client into fields, then starts a background coroutine that runs both connect reports
 * and notifies CwmSessionStatisticsManager. onGuestDisconnected reads those captured fields, so it
 * depends on onGuestConnected having run first for the same session. Log messages come from a
 * string table that the companion object decodes on first use of each entry.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.codeWithMe.session.SessionClient
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.license.ConnectionService
import com.intellij.cwm.plugin.license.retry
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.cwm.plugin.services.CwmServices
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.protocol.TransportType
import com.jetbrains.rd.platform.codeWithMe.connection.ClientWire
import com.jetbrains.rd.platform.codeWithMe.connection.ClosedState
import com.jetbrains.rd.platform.codeWithMe.connection.transport.info.TransportInfo
import com.jetbrains.rd.platform.codeWithMe.connection.wire.AuthenticatedWire
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.codeWithMe.util.getUserMoniker
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.ClientConnectionManager
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager

import kotlinx.coroutines.CoroutineScope

class CwmGuestsConnectionStatisticsManager(
  private val projectSession: ClientProjectSession,
  private val coroutineScope: CoroutineScope,
) : LifetimedService() {

  /**
   * Wire captured at connect time; disconnect reporting reads its state and identity instead of
   * looking up the client record again.
   */
  private var wire: ClientWire? = null

  /**
   * Transport info captured at connect time; the usage-statistics connect report and the lobby
   * disconnect report both read it from here.
   */
  var lastTransportInfo: TransportInfo? = null

  private var sessionId: String? = null

  /**
   * When this is null, both lobby reports return early and only the usage-statistics events are
   * sent.
   */
  private var sessionClient: SessionClient? = null

  /**
   * Set once at construction and again after the connect reports finish; onGuestDisconnected
   * subtracts it from the current time to get the connection duration.
   */
  private var guestConnectedTimestamp: Long = System.currentTimeMillis()


  fun onGuestConnected() {
    CwmServices.getProjectServices(projectSession.project).connectionManager.let { connectionManager ->
      val clientRecord = connectionManager.clients[projectSession.clientId]
      val connectionService = ConnectionService.getInstance(projectSession.project)
      sessionId = connectionService.sessionId
      wire = clientRecord.connection.wire
      lastTransportInfo = wire?.transportInfo
      sessionClient = connectionService.getSession()?.sessionConnection?.sessionClient
      if (sessionClient == null) {
        // A missing session client is logged as an error only outside source runs; the connect
        // still proceeds.
        if (!PluginManagerCore.isRunningFromSources()) logger.error(decryptString(1039208542, -1039230308, 1039223259))
      }

      // Each report method catches Throwable and logs a warning itself, so a failure in the first
      // report still lets the second one and the guestConnected notification run.
      coroutineScope.launchChildBackground {
        // Report lobby/FUS events independently from each other even if either of them fails
        reportGuestConnectedFus()
        reportGuestConnectedLobby(connectionManager)
        guestConnectedTimestamp = System.currentTimeMillis()
        projectSession.project.service<CwmSessionStatisticsManager>().guestConnected()
      }
    }
  }

  fun onGuestDisconnected() {
    CwmServices.getProjectServices(projectSession.project).connectionManager.let { connectionManager ->
      val connectionType = if (wire!!.state.value is ClosedState) decryptString(-561836766, -561831030, -561818458)
      else decryptString(-561836763, -561825694, -561818458)
      // These values are computed before the coroutine starts, so they reflect the moment of
      // disconnect rather than when the background work runs.
      val clientConnectionDurationInMillis = System.currentTimeMillis() - guestConnectedTimestamp
      val currentGuestsCount = projectSession.project.service<CwmSessionStatisticsManager>().currentGuestsCount
      val user = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)
      // Without a captured session id, the error is logged and neither report nor the
      // guestDisconnected notification happens.
      val sessionId = this.sessionId ?: return logger.error(decryptString(-561836764, -561839867, -561818458))

      // Report lobby/FUS events independently from each other even if either of them fails
      coroutineScope.launchChildBackground {
        reportGuestDisconnectedLobby(connectionManager,
                                     clientConnectionDurationInMillis,
                                     connectionType)
        reportGuestDisconnectedFus(
          clientConnectionDurationInMillis,
          currentGuestsCount,
          user,
          sessionId,
        )
        // Runs only after both disconnect reports have returned or logged their failures.
        projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
      }
    }

  }

  private suspend fun reportGuestConnectedLobby(
    connectionManager: ClientConnectionManager,
  ) {
    try {
      // Unlike the disconnect path, the connect path looks up the wire again from the connection
      // manager.
      val wire = connectionManager.clients[projectSession.clientId].connection.wire
      val transportInfo = wire.transportInfo

      // Without transport info there is no transport type or install id to send, so nothing is
      // reported.
      if (transportInfo == null) return logger.error(decryptString(1804389677, -1804375392, 1804375203))
      // The moniker and subject come only from an AuthenticatedWire; for any other wire both stay
      // null and are sent as null.
      val userIdentity = (wire as? AuthenticatedWire)?.userIdentity
      val moniker = userIdentity?.getUserMoniker()
      val subject = userIdentity?.subject
      // The install id sent to the lobby comes from the details that the connection manager keeps
      // for this transport.
      val details = connectionManager.getDetails(transportInfo)

      onClientConnectedLobby(
        transportInfo.transportType,
        details.installId,
        moniker,
        subject
      )
    }
    catch (t: Throwable) {
      logger.warn(decryptString(1804389678, -1804395888, 1804375203) + t.message, t)
    }
  }

  private suspend fun reportGuestDisconnectedLobby(
    connectionManager: ClientConnectionManager,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String,
  ) {
    try {
      // Uses the transport info captured at connect time, not the current wire's.
      val transportInfo = lastTransportInfo
      if (transportInfo == null) return logger.error(decryptString(-837718681, -837717418, -837733146))
      val userIdentity = (wire as? AuthenticatedWire)?.userIdentity
      val moniker = userIdentity?.getUserMoniker()
      val subject = userIdentity?.subject
      val details = connectionManager.getDetails(transportInfo)

      onClientDisconnectedLobby(
        transportInfo.transportType,
        details.installId,
        clientConnectionDurationInMillis,
        moniker,
        disconnectReason,
        subject
      )
    }
    catch (t: Throwable) {
      logger.warn(decryptString(-837718682, -837741003, -837733146) + t.message, t)
    }
  }

  private fun reportGuestConnectedFus() {
    try {
      // The count is taken when the report runs, so it is the number of guest sessions open in the
      // project at that moment.
      val currentGuestsCount = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST).size
      val clientPermissionModel = CwmSharedPermissionManager.getInstance(projectSession.project).getClientPermissionModel(projectSession)
      val sessionId = ConnectionService.getInstance(projectSession.project).sessionId!!
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
        sessionId,
        projectSession.clientId,
        currentGuestsCount,
        clientPermissionModel.toStatisticsData(),
        lastTransportInfo!!.transportType,
        UnattendedHostManager.getInstance().isUnattendedMode()
      )
    }
    catch (t: Throwable) {
      logger.warn(decryptString(-683589542, -683597479, -683599407) + t.message, t)
    }
  }

  private fun reportGuestDisconnectedFus(
    clientConnectionDurationInMillis: Long,
    currentGuests: Int,
    user: RdUserModel,
    sessionId: String,
  ) {
    try {
      // Integer division truncates: 150000 ms becomes 150 s, then 2 minutes; anything under 60000
      // ms reports 0.
      val clientConnectionDurationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
        sessionId,
        ClientId(user.userId.clientIdValue),
        currentGuests,
        clientConnectionDurationInMinutes
      )
    }
    catch (t: Throwable) {
      logger.warn(decryptString(1464869294, 1464889980, 1464891428) + t.message, t)
    }
  }

  private suspend fun onClientConnectedLobby(transportType: TransportType,
                                             clientAnonymizedInstallId: String,
                                             connectedClientMoniker: String?,
                                             connectedUserSubject: String?) {
    if (sessionClient == null) {
      // Both branches return Unit; outside source runs the missing session client is also logged
      // as an error.
      return if (!PluginManagerCore.isRunningFromSources()) logger.error(decryptString(767445963, -767436862, 767431234))
      else {}
    }
    // The lobby call runs inside ConnectionService.retry with these arguments.
    ConnectionService.retry(2.0, 3) {
      sessionClient!!.reportClientConnected(transportType, clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
    }
  }

  private suspend fun onClientDisconnectedLobby(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?,
    disconnectReason: String,
    disconnectedUserSubject: String?
  ) {
    if (sessionClient == null) {
      return if (!PluginManagerCore.isRunningFromSources()) logger.error(decryptString(1188042661, -1188063637, 1188056621))
      else {}
    }
    ConnectionService.retry(2.0, 3) {
      sessionClient!!.reportClientDisconnected(transportType, clientConnectionDurationInMillis,
                                               disconnectReason, clientAnonymizedInstallId, disconnectedClientMoniker,
                                               disconnectedUserSubject)
    }
  }

  companion object {
    // Encoded string table, made of two segments of length-prefixed chunks
    private val encryptedStrings: Array<String?> = decodeStringTable()

    /**
     * Per-index cache of decoded strings, parallel to encryptedStrings; a null slot means the
     * entry has not been decoded yet.
     */
    private val decryptedStrings = arrayOfNulls<String>(17)

    private val logger = Logger.getInstance(CwmGuestsConnectionStatisticsManager::class.java)

    /**
     * Walks each segment as a run of chunks: the first chunk's length comes from the triple, and
     * each later chunk's length is the char just before it. Each char is XORed with the segment
     * seed XOR chunkKey(index % 7), then interned. The shared counter makes the second segment's
     * entries follow straight after the first segment's.
     */
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(17)
      var count = 0
      for ((data, seed, firstLength) in listOf(Triple("", 21, 14), Triple("", 23, 71))) {
        var position = 0
        var length = firstLength
        while (true) {
          val chars = data.substring(position, position + length).toCharArray()
          for (index in chars.indices) {
            chars[index] = (chars[index].code xor (seed xor chunkKey(index % 7))).toChar()
          }
          table[count++] = String(chars).intern()
          position += length
          // Ends the segment once the position reaches or passes the end of the data, so no length
          // char is read past the end.
          if (position >= data.length) break
          length = data[position].code
          position++
        }
      }
      return table
    }

    /**
     * Since callers pass index % 7, the positions are 0 to 6, and 6 falls through to the else
     * value.
     */
    private fun chunkKey(position: Int): Int = when (position) {
      0 -> 85; 1 -> 36; 2 -> 107; 3 -> 68; 4 -> 39; 5 -> 126
      else -> 95
    }

    // Strings are decoded on first use and cached afterwards
    private fun decryptString(slot: Int, key: Int, mask: Int): String {
      // The entry index is the low 16 bits of slot XOR mask XOR a fixed constant; the result must
      // fall inside the 17-entry table.
      val index = (slot xor mask xor 0x5987) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The first encoded char's low byte, mapped through charKey, is subtracted from both
        // starting keys.
        val base = charKey(chars[0].code and 0xff)
        val mixed = key xor mask
        var evenKey = (mixed and 0xff) - base
        // Wraps a negative difference back into 0..255; for example, -5 becomes 251.
        if (evenKey < 0) evenKey += 256
        // The odd-position key comes from the second byte of key XOR mask, and the even-position
        // key from the low byte.
        var oddKey = ((mixed and 0xffff) ushr 8) - base
        if (oddKey < 0) oddKey += 256
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 (for example, 1 becomes 32) and XORs in the char
            // just decoded. Each key therefore depends on earlier chars of the same parity, so
            // decoding has to go front to back.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interned and cached, so each index is decoded at most once while the cache holds it.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }

    /**
     * A fixed substitution for byte values 0 through 254; 255 and any other value fall through to
     * the else branch.
     */
    private fun charKey(value: Int): Int = when (value) {
      0 -> 227; 1 -> 200; 2 -> 69; 3 -> 177; 4 -> 25; 5 -> 48; 6 -> 56; 7 -> 0; 8 -> 196; 9 -> 210
      10 -> 101; 11 -> 6; 12 -> 24; 13 -> 73; 14 -> 126; 15 -> 173; 16 -> 250; 17 -> 64; 18 -> 130; 19 -> 81
      20 -> 88; 21 -> 109; 22 -> 231; 23 -> 154; 24 -> 225; 25 -> 26; 26 -> 30; 27 -> 75; 28 -> 3; 29 -> 163
      30 -> 19; 31 -> 86; 32 -> 172; 33 -> 240; 34 -> 14; 35 -> 108; 36 -> 61; 37 -> 194; 38 -> 97; 39 -> 85
      40 -> 52; 41 -> 144; 42 -> 203; 43 -> 102; 44 -> 218; 45 -> 209; 46 -> 232; 47 -> 197; 48 -> 106; 49 -> 5
      50 -> 117; 51 -> 206; 52 -> 243; 53 -> 63; 54 -> 168; 55 -> 9; 56 -> 228; 57 -> 205; 58 -> 223; 59 -> 115
      60 -> 13; 61 -> 82; 62 -> 87; 63 -> 178; 64 -> 208; 65 -> 152; 66 -> 49; 67 -> 169; 68 -> 219; 69 -> 189
      70 -> 161; 71 -> 184; 72 -> 76; 73 -> 157; 74 -> 72; 75 -> 141; 76 -> 129; 77 -> 151; 78 -> 38; 79 -> 180
      80 -> 128; 81 -> 254; 82 -> 217; 83 -> 150; 84 -> 33; 85 -> 55; 86 -> 182; 87 -> 65; 88 -> 137; 89 -> 40
      90 -> 8; 91 -> 159; 92 -> 110; 93 -> 248; 94 -> 132; 95 -> 58; 96 -> 155; 97 -> 213; 98 -> 215; 99 -> 192
      100 -> 93; 101 -> 43; 102 -> 53; 103 -> 27; 104 -> 20; 105 -> 190; 106 -> 46; 107 -> 2; 108 -> 123; 109 -> 39
      110 -> 162; 111 -> 60; 112 -> 239; 113 -> 116; 114 -> 79; 115 -> 98; 116 -> 174; 117 -> 222; 118 -> 1; 119 -> 10
      120 -> 78; 121 -> 37; 122 -> 120; 123 -> 198; 124 -> 121; 125 -> 104; 126 -> 112; 127 -> 100; 128 -> 18; 129 -> 12
      130 -> 23; 131 -> 71; 132 -> 229; 133 -> 122; 134 -> 247; 135 -> 242; 136 -> 179; 137 -> 90; 138 -> 167; 139 -> 187
      140 -> 171; 141 -> 133; 142 -> 249; 143 -> 66; 144 -> 153; 145 -> 51; 146 -> 91; 147 -> 221; 148 -> 252; 149 -> 99
      150 -> 94; 151 -> 135; 152 -> 246; 153 -> 204; 154 -> 134; 155 -> 50; 156 -> 114; 157 -> 125; 158 -> 92; 159 -> 214
      160 -> 193; 161 -> 68; 162 -> 84; 163 -> 201; 164 -> 146; 165 -> 17; 166 -> 15; 167 -> 241; 168 -> 41; 169 -> 148
      170 -> 131; 171 -> 143; 172 -> 103; 173 -> 119; 174 -> 45; 175 -> 220; 176 -> 226; 177 -> 158; 178 -> 255; 179 -> 211
      180 -> 170; 181 -> 54; 182 -> 166; 183 -> 124; 184 -> 207; 185 -> 28; 186 -> 127; 187 -> 238; 188 -> 4; 189 -> 70
      190 -> 22; 191 -> 74; 192 -> 67; 193 -> 212; 194 -> 89; 195 -> 47; 196 -> 11; 197 -> 216; 198 -> 107; 199 -> 83
      200 -> 118; 201 -> 149; 202 -> 21; 203 -> 164; 204 -> 235; 205 -> 139; 206 -> 230; 207 -> 245; 208 -> 35; 209 -> 181
      210 -> 80; 211 -> 140; 212 -> 176; 213 -> 160; 214 -> 191; 215 -> 199; 216 -> 237; 217 -> 233; 218 -> 183; 219 -> 111
      220 -> 7; 221 -> 224; 222 -> 147; 223 -> 105; 224 -> 188; 225 -> 77; 226 -> 32; 227 -> 236; 228 -> 44; 229 -> 251
      230 -> 29; 231 -> 136; 232 -> 57; 233 -> 186; 234 -> 34; 235 -> 145; 236 -> 244; 237 -> 175; 238 -> 31; 239 -> 185
      240 -> 42; 241 -> 113; 242 -> 202; 243 -> 195; 244 -> 59; 245 -> 165; 246 -> 62; 247 -> 234; 248 -> 96; 249 -> 253
      250 -> 138; 251 -> 16; 252 -> 36; 253 -> 95; 254 -> 156
      else -> 142
    }
  }
}
