/*
 * Reports when one guest's project session connects and disconnects, to two sinks: the lifecycle
 * usage logger and, through the lobby session client, the lobby. onGuestConnected saves the wire
 * connection, transport info, host session id and lobby client into fields. It then launches a
 * background child coroutine that sends the usage event, then the lobby event, then resets the
 * connection timestamp and notifies CwmSessionStatisticsManager. onGuestDisconnected reads those
 * fields, so it has to run after onGuestConnected; it works out the duration, guest count and user
 * right away and sends the lobby event before the usage event in the background. Log messages come
 * from a companion table of encoded strings that decryptString decodes on first use.
 */
package com.intellij.cwm.plugin.statistics

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.lobby.LobbySessionClient
import com.intellij.cwm.plugin.connection.HostSessionService
import com.intellij.cwm.plugin.connection.runWithRetries
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.cwm.plugin.sessions.ProjectSessionsService
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.jetbrains.codeWithMe.Y.Y1
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.codeWithMe.util.getUserMoniker
import com.jetbrains.rd.platform.codeWithMe.v.F
import com.jetbrains.rd.platform.codeWithMe.v.Y.j.m
import com.jetbrains.rd.platform.codeWithMe.v.k
import com.jetbrains.rd.platform.codeWithMe.v.v.c
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.Y.h
import com.jetbrains.rdserver.unattendedHost.UnattendedHostManager
import kotlinx.coroutines.CoroutineScope

/**
 * Holds the per-guest state shared by the connect and disconnect paths; each field except the
 * timestamp stays null until onGuestConnected fills it.
 */
class CwmGuestsConnectionStatisticsManager(private val projectSession: ClientProjectSession, private val coroutineScope: CoroutineScope) : LifetimedService() {
  private var wire: k? = null
  var lastTransportInfo: m? = null
  private var sessionId: String? = null
  private var sessionClient: LobbySessionClient? = null
  /**
   * Starts at construction time and is reset once the connect reports finish, so the disconnect
   * duration is measured from that later point.
   */
  private var guestConnectedTimestamp: Long = System.currentTimeMillis()

  fun onGuestConnected() {
    val projectHostSessionsService = ProjectSessionsService.getInstance(projectSession.project).connectionManager
    // The wire is resolved through the connection manager by this session's client id; the same
    // lookup is repeated in reportGuestConnectedLobby.
    val wireConnection = projectHostSessionsService.Y().v(projectSession.clientId)
    val hostSessionService = HostSessionService.getInstance(projectSession.project)
    sessionId = hostSessionService.sessionId
    wire = wireConnection.Y().Y()
    // Must be set before the coroutine starts, because reportGuestConnectedFus dereferences
    // lastTransportInfo with !!.
    lastTransportInfo = wire?.Y()
    sessionClient = hostSessionService.session?.lobbySession?.sessionClient

    // A missing lobby client is only logged here; the lobby calls later check for null again and
    // skip sending.
    if (sessionClient == null && !PluginManagerCore.isRunningFromSources()) logger.error(decryptString(1187625270 - 17303, -1187625270 - -17520, 8850740001743L.toInt()))

    // The steps run one after another in this order, and each report catches its own Throwable, so
    // a failed report does not stop the timestamp reset or the guestConnected notification.
    coroutineScope.launchChildBackground {
      reportGuestConnectedFus()
      reportGuestConnectedLobby(projectHostSessionsService)
      guestConnectedTimestamp = System.currentTimeMillis()
      projectSession.project.service<CwmSessionStatisticsManager>().guestConnected()
    }
  }

  fun onGuestDisconnected() {
    val projectHostSessionsService = ProjectSessionsService.getInstance(projectSession.project).connectionManager
    // The reason is one of two table strings, picked by whether the wire's current state value is
    // an F; wire!! throws if onGuestConnected never ran.
    val disconnectReason = if (wire!!.Y().value is F) decryptString(1553965920 - 64623, -1553965920 + 65477, 7922660763808L.toInt())
    else decryptString(1553965920 - 64618, -1553965920 + 42710, 7922660763808L.toInt())
    // Duration, guest count and user are read now, on the calling thread, so they reflect the
    // moment of disconnect and not the time the coroutine runs.
    val clientConnectionDurationInMillis = System.currentTimeMillis() - guestConnectedTimestamp
    val currentGuestsCount = projectSession.project.service<CwmSessionStatisticsManager>().currentGuestsCount
    val user = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)
    val sessionId = this.sessionId

    // With no session id nothing is reported and guestDisconnected is not called, so the session
    // statistics manager keeps counting this guest.
    if (sessionId == null) {
      logger.error(decryptString(1553965920 - 64617, -1553965920 + 63014, 7922660763808L.toInt()))
      return
    }

    coroutineScope.launchChildBackground {
      reportGuestDisconnectedLobby(projectHostSessionsService, clientConnectionDurationInMillis, disconnectReason)
      reportGuestDisconnectedFus(clientConnectionDurationInMillis, currentGuestsCount, user, sessionId)
      projectSession.project.service<CwmSessionStatisticsManager>().guestDisconnected()
    }
  }

  /**
   * Uses the transport info saved at connect time, not a fresh lookup, because the connection may
   * already be gone when this runs.
   */
  private suspend fun reportGuestDisconnectedLobby(connectionManager: h, clientConnectionDurationInMillis: Long, disconnectReason: String?): Unit = try {
    val transportInfo = lastTransportInfo
    if (transportInfo == null) {
      logger.error(decryptString(976995780 - 65458, -976995780 + 55554, 138155236067398L.toInt()))
    }
    else {
      // The moniker and user subject are only available when the wire is a c; otherwise both are
      // sent as null.
      val connection = wire as? c
      val sessionToken = connection?.Y()
      val name = sessionToken?.let { getUserMoniker(it) }
      val userSubject = sessionToken?.l()
      val activeClientModel = connectionManager.Y(transportInfo)
      // The transport type and the active client model's J() value go to the lobby as transport
      // type and anonymized install id.
      onClientDisconnectedLobby(transportInfo.Y(), activeClientModel.J(), clientConnectionDurationInMillis, name, disconnectReason, userSubject)
    }
  }
  catch (throwable: Throwable) {
    // Any failure, including one that escapes runWithRetries, ends up here as a warning, so the
    // following FUS report still runs.
    logger.warn(decryptString(976995780 - 65457, 976864710 + 62155, 138155236067398L.toInt()) + throwable.message, throwable)
  }

  private suspend fun reportGuestConnectedLobby(connectionManager: h): Unit = try {
    // Looks the connection up again by client id instead of reusing the wire field saved in
    // onGuestConnected.
    val connection = connectionManager.Y().v(projectSession.clientId).Y().Y()
    val transportInfo = connection.Y()
    if (transportInfo == null) {
      logger.error(decryptString(274984860 - 6930, 274984860 - 14853, 94897027422929L.toInt()))
    }
    else {
      val wireConnection = connection as? c
      val sessionToken = wireConnection?.Y()
      val name = sessionToken?.let { getUserMoniker(it) }
      val userSubject = sessionToken?.l()
      val activeClientModel = connectionManager.Y(transportInfo)
      onClientConnectedLobby(transportInfo.Y(), activeClientModel.J(), name, userSubject)
    }
  }
  catch (throwable: Throwable) {
    logger.warn(decryptString(274984860 - 6931, -274984860 - -9304, 94897027422929L.toInt()) + throwable.message, throwable)
  }

  /**
   * Counts the guest-kind sessions open on the project at report time and sends them with this
   * client's permission data and the unattended-mode flag.
   */
  private fun reportGuestConnectedFus(): Unit = try {
    val projectSessionsCount = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST).size
    val thisClientPermissionModel = CwmSharedPermissionManager.getInstance(projectSession.project).getClientPermissionModel(projectSession)
    // Both !! dereferences throw if the host session id or transport info is null; the catch below
    // turns that into a warning.
    val hostSessionId = HostSessionService.getInstance(projectSession.project).sessionId!!
    CodeWithMeLifecycleLogger.onCwmGuestConnected(
      hostSessionId,
      projectSession.clientId,
      projectSessionsCount,
      thisClientPermissionModel.toStatisticsData(),
      lastTransportInfo!!.Y(),
      UnattendedHostManager.getInstance().isUnattendedMode)
  }
  catch (throwable: Throwable) {
    logger.warn(decryptString(237892050 + 27291, 237892050 + 27997, 84726581924403L.toInt()) + throwable.message, throwable)
  }

  private fun reportGuestDisconnectedFus(clientConnectionDurationInMillis: Long, currentGuests: Int, user: RdUserModel, hostSessionId: String): Unit = try {
    // Integer division truncates to whole minutes, for example 150000 ms gives 150 s and then 2,
    // and 59999 ms gives 0.
    val duration = (clientConnectionDurationInMillis / 1000 / 60).toInt()
    // The client id is rebuilt from the user model saved at disconnect, not taken from
    // projectSession.
    CodeWithMeLifecycleLogger.onCwmGuestDisconnected(hostSessionId, ClientId(user.userId.clientIdValue), currentGuests, duration)
  }
  catch (throwable: Throwable) {
    logger.warn(decryptString(374335920 - 26247, -374335920 - -8505, 113507021376886L.toInt()) + throwable.message, throwable)
  }

  private suspend fun onClientConnectedLobby(transportType: Y1,
                                             clientAnonymizedInstallId: String,
                                             connectedClientMoniker: String?,
                                             connectedUserSubject: String?) {
    // Without a lobby client nothing is sent, and the error is logged only outside a from-sources
    // run.
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) logger.error(decryptString(2001569970 - 2391, 2001569970 - 31980, 51627800310023L.toInt()))
      return
    }
    // The lobby call runs inside HostSessionService.runWithRetries; sessionClient is read again
    // inside the lambda, after the null check above.
    HostSessionService.runWithRetries(2.0, 3) {
      sessionClient!!.onClientConnected(transportType, clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
    }
  }

  private suspend fun onClientDisconnectedLobby(transportType: Y1,
                                                clientAnonymizedInstallId: String,
                                                clientConnectionDurationInMillis: Long,
                                                disconnectedClientMoniker: String?,
                                                disconnectReason: String?,
                                                disconnectedUserSubject: String?) {
    // Same guard as in onClientConnectedLobby: no lobby client means no disconnect event is sent.
    if (sessionClient == null) {
      if (!PluginManagerCore.isRunningFromSources()) logger.error(decryptString(1529455830 + 18962, -1529455830 - 9, 52521625591989L.toInt()))
      return
    }
    HostSessionService.runWithRetries(2.0, 3) {
      sessionClient!!.onClientDisconnected(transportType, clientConnectionDurationInMillis, disconnectReason, clientAnonymizedInstallId, disconnectedClientMoniker, disconnectedUserSubject)
    }
  }

  companion object {
    /**
     * Both arrays have 17 slots: one holds the unpacked encoded entries and the other caches
     * decoded results at the same index.
     */
    private val encryptedStrings = arrayOfNulls<String>(17)
    private val decryptedStrings = arrayOfNulls<String>(17)
    private val logger: Logger

    init {
      // Unpacks the string table in two passes, each with its own seed.
      var count = 0
      // Each chunk is XORed character by character with the pass seed combined with one of seven
      // masks chosen by index % 7; the first chunk has a fixed length, and each later chunk's
      // length is the code of the character just before it.
      var data = ""
      var dataLength = data.length
      var chunkLength = 14
      var offset = -1
      var seed = 45
      var lastPass = false
      while (true) {
        offset++
        val chars = data.substring(offset, offset + chunkLength).toCharArray()
        var index = 0
        do {
          val mask = when (index % 7) {
            0 -> 55
            1 -> 20
            2 -> 98
            3 -> 27
            4 -> 115
            5 -> 69
            else -> 50
          }
          chars[index] = (chars[index].code xor (seed xor mask)).toChar()
          index++
        } while (index < chars.size)
        // Entries fill encryptedStrings in order, with the count carrying over from the first pass
        // into the second.
        encryptedStrings[count++] = String(chars).intern()
        offset += chunkLength
        if (offset < dataLength) {
          chunkLength = data[offset].code
          continue
        }
        // When the data runs out, the first pass switches to the second data set with a new seed
        // and first length, and the second pass ends the loop.
        if (lastPass) break
        data = ""
        dataLength = data.length
        chunkLength = 'G'.code
        offset = -1
        seed = 64
        lastPass = true
      }
      // Set last, after the table is built; every log call in the class goes through this logger.
      logger = Logger.getInstance(CwmGuestsConnectionStatisticsManager::class.java)
    }

    // Decodes a table entry on first use and caches the result.
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // The id, key and a fixed constant are XORed and cut to 16 bits to give the table slot,
      // which has to fall between 0 and 16.
      val index = (id xor key xor 0xffffce52.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the entry's first character picks an offset from a 256-entry
        // permutation, and that offset is subtracted from both derived keys.
        val offsetKey = when (chars[0].code and 0xff) {
          0 -> 113; 1 -> 38; 2 -> 45; 3 -> 135; 4 -> 133; 5 -> 183; 6 -> 154; 7 -> 127; 8 -> 141; 9 -> 238
          10 -> 175; 11 -> 187; 12 -> 156; 13 -> 107; 14 -> 73; 15 -> 221; 16 -> 170; 17 -> 157; 18 -> 243; 19 -> 6
          20 -> 94; 21 -> 56; 22 -> 191; 23 -> 19; 24 -> 213; 25 -> 159; 26 -> 110; 27 -> 61; 28 -> 16; 29 -> 96
          30 -> 254; 31 -> 236; 32 -> 225; 33 -> 139; 34 -> 168; 35 -> 101; 36 -> 237; 37 -> 72; 38 -> 84; 39 -> 214
          40 -> 51; 41 -> 91; 42 -> 0; 43 -> 116; 44 -> 60; 45 -> 75; 46 -> 199; 47 -> 63; 48 -> 218; 49 -> 224
          50 -> 158; 51 -> 89; 52 -> 180; 53 -> 181; 54 -> 31; 55 -> 152; 56 -> 208; 57 -> 83; 58 -> 246; 59 -> 36
          60 -> 153; 61 -> 92; 62 -> 37; 63 -> 212; 64 -> 216; 65 -> 42; 66 -> 233; 67 -> 119; 68 -> 58; 69 -> 167
          70 -> 166; 71 -> 115; 72 -> 4; 73 -> 47; 74 -> 245; 75 -> 242; 76 -> 2; 77 -> 204; 78 -> 97; 79 -> 33
          80 -> 194; 81 -> 126; 82 -> 230; 83 -> 241; 84 -> 128; 85 -> 146; 86 -> 239; 87 -> 162; 88 -> 12; 89 -> 164
          90 -> 93; 91 -> 171; 92 -> 30; 93 -> 195; 94 -> 196; 95 -> 39; 96 -> 210; 97 -> 184; 98 -> 132; 99 -> 223
          100 -> 50; 101 -> 53; 102 -> 247; 103 -> 192; 104 -> 229; 105 -> 144; 106 -> 220; 107 -> 43; 108 -> 202; 109 -> 78
          110 -> 49; 111 -> 147; 112 -> 26; 113 -> 209; 114 -> 9; 115 -> 248; 116 -> 185; 117 -> 65; 118 -> 108; 119 -> 11
          120 -> 81; 121 -> 131; 122 -> 111; 123 -> 114; 124 -> 137; 125 -> 143; 126 -> 178; 127 -> 104; 128 -> 201; 129 -> 161
          130 -> 87; 131 -> 123; 132 -> 250; 133 -> 74; 134 -> 24; 135 -> 211; 136 -> 8; 137 -> 231; 138 -> 34; 139 -> 253
          140 -> 174; 141 -> 20; 142 -> 244; 143 -> 226; 144 -> 249; 145 -> 41; 146 -> 136; 147 -> 54; 148 -> 35; 149 -> 190
          150 -> 235; 151 -> 227; 152 -> 215; 153 -> 13; 154 -> 15; 155 -> 169; 156 -> 80; 157 -> 165; 158 -> 67; 159 -> 28
          160 -> 197; 161 -> 109; 162 -> 179; 163 -> 240; 164 -> 29; 165 -> 232; 166 -> 102; 167 -> 134; 168 -> 17; 169 -> 52
          170 -> 79; 171 -> 182; 172 -> 88; 173 -> 57; 174 -> 255; 175 -> 5; 176 -> 228; 177 -> 103; 178 -> 160; 179 -> 124
          180 -> 46; 181 -> 7; 182 -> 59; 183 -> 10; 184 -> 122; 185 -> 173; 186 -> 206; 187 -> 234; 188 -> 40; 189 -> 125
          190 -> 105; 191 -> 155; 192 -> 217; 193 -> 148; 194 -> 112; 195 -> 121; 196 -> 203; 197 -> 163; 198 -> 186; 199 -> 188
          200 -> 55; 201 -> 27; 202 -> 1; 203 -> 207; 204 -> 32; 205 -> 48; 206 -> 118; 207 -> 22; 208 -> 100; 209 -> 25
          210 -> 66; 211 -> 86; 212 -> 82; 213 -> 198; 214 -> 98; 215 -> 106; 216 -> 205; 217 -> 64; 218 -> 140; 219 -> 145
          220 -> 62; 221 -> 193; 222 -> 117; 223 -> 77; 224 -> 21; 225 -> 252; 226 -> 149; 227 -> 23; 228 -> 251; 229 -> 150
          230 -> 172; 231 -> 44; 232 -> 69; 233 -> 219; 234 -> 71; 235 -> 151; 236 -> 70; 237 -> 76; 238 -> 177; 239 -> 200
          240 -> 142; 241 -> 222; 242 -> 129; 243 -> 14; 244 -> 99; 245 -> 120; 246 -> 18; 247 -> 90; 248 -> 85; 249 -> 176
          250 -> 3; 251 -> 95; 252 -> 68; 253 -> 130; 254 -> 138
          else -> 189
        }
        // seed XOR key supplies two bytes: the low byte starts the key for even positions and the
        // next byte starts the key for odd positions, each wrapped into 0..255 after the
        // subtraction.
        val mixed = seed xor key
        var evenKey = (mixed and 0xff) - offsetKey
        if (evenKey < 0) evenKey += 256
        var oddKey = ((mixed and 0xffff) ushr 8) - offsetKey
        if (oddKey < 0) oddKey += 256
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // After each character the key is rotated right by three bits within a byte and XORed
            // with the decoded character, so every later character depends on the ones decoded
            // before it.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The decoded value is cached, so the decoding loop runs at most once per slot and later
        // calls return the stored string.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }
}
