/*
 * Tracks one guest's connection to a project session and reports its connect and disconnect twice:
 * as usage-statistics log events and as events sent through a facade event sender. connectGuest
 * captures the session id, the connection, its info and the event sender from the join-link and
 * connection managers. It then launches, on the IO dispatcher, the connected statistics log and
 * the connected event. reportDisconnect reuses those captured fields plus the start time recorded
 * at construction to compute the duration, then launches the disconnected event and log.
 * connectGuest has to run first, because reportDisconnect dereferences the captured connection and
 * needs the stored session id. Log messages come from a lazily decoded string table kept in the
 * companion object.
 */
package com.intellij.cwm.backend.guest

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.BackendConnectionService
import com.intellij.cwm.backend.join.FacadeJoinLinkData
import com.intellij.cwm.facade.FacadeEventSender
import com.intellij.cwm.facade.getClientMoniker
import com.intellij.cwm.plugin.following.FollowMeManager
import com.intellij.cwm.plugin.join.BackendJoinLinkManager
import com.intellij.cwm.plugin.join.withExponentialRetry
import com.intellij.cwm.plugin.permissions.CwmSharedPermissionManager
import com.intellij.cwm.plugin.permissions.toStatisticsData
import com.intellij.ide.plugins.PluginManagerCore
import com.intellij.idea.AppMode
import com.intellij.openapi.application.ex.ApplicationManagerEx
import com.intellij.openapi.client.ClientKind
import com.intellij.openapi.client.ClientProjectSession
import com.intellij.openapi.client.ClientSessionsManager
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.intellij.platform.split.connection.TransportType
import com.intellij.platform.split.connection.core.Connection
import com.intellij.platform.split.connection.core.ConnectionClosed
import com.intellij.platform.split.connection.core.impl.info.ConnectionInfo
import com.intellij.platform.split.connection.core.protocol.RdConnection
import com.jetbrains.codeWithMe.client.CwmClientModel
import com.jetbrains.codeWithMe.model.MethodRegistry
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.RdServerConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.reflect.InvocationTargetException

/**
 * One instance serves one ClientProjectSession, and every coroutine it starts is launched in the
 * supplied scope.
 */
internal class CwmGuestSessionService(private val projectSession: ClientProjectSession, private val scope: CoroutineScope) : LifetimedService() {

  companion object {
    private val LOG = Logger.getInstance(CwmGuestSessionService::class.java)

    // Encoded string table and its lazily decoded counterpart
    private val encodedStrings = arrayOfNulls<String>(17)
    /**
     * Cache parallel to encodedStrings, using the same 17 indexes; decrypt fills an entry the
     * first time it is asked for it and returns the cached string after that.
     */
    private val decodedStrings = arrayOfNulls<String>(17)

    /**
     * Splits the packed data into chunks, decodes each one with decodeChunk and stores the results
     * in encodedStrings in order. In the packed data, the character after each chunk gives the
     * length of the next chunk. When the first part runs out, the loop switches to the second part
     * with a new starting length and key, and it stops after that part is consumed.
     */
    init {
      // Each chunk is prefixed by its length; the data comes in two parts with different keys
      var count = 0
      var data = ""
      var length = data.length
      var chunkLength = 14
      var position = -1
      var key = 104
      var lastPart = false
      while (true) {
        // Moves past the length character; position starts at -1 because the first chunk's length
        // comes from chunkLength rather than from a prefix character.
        position++
        encodedStrings[count++] = decodeChunk(data.substring(position, position + chunkLength), key)
        position += chunkLength
        if (position < length) {
          // The character's numeric code is used directly as the next chunk's length.
          chunkLength = data[position].code
          continue
        }
        if (lastPart) break
        data = ""
        length = data.length
        chunkLength = 'G'.code
        position = -1
        key = 118
        lastPart = true
      }
    }

    /**
     * XORs each character with the key combined with a mask that repeats every 7 positions. For
     * example, index 8 gives 8 % 7 = 1, so that character is XORed with key xor 74. The do-while
     * body runs before the size check, so the chunk must not be empty.
     */
    private fun decodeChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      var index = 0
      do {
        val mask = when (index % 7) {
          0 -> 96
          1 -> 74
          2 -> 109
          3 -> 57
          4 -> 55
          5 -> 29
          else -> 89
        }
        chars[index] = (chars[index].code xor (key xor mask)).toChar()
        index++
      }
      while (index < chars.size)
      return String(chars).intern()
    }

    /**
     * Returns the decoded string for a table slot, decoding it only on the first request. The slot
     * is (id xor seed xor 0x3379) masked to 16 bits, and it must fall in 0..16 or the array access
     * throws. Two keys are derived from salt xor seed, each offset by a substitution of the first
     * character's low byte. Characters at even and odd positions are then decoded with separate
     * key streams.
     */
    private fun decrypt(id: Int, salt: Int, seed: Int): String {
      val index = (id xor seed xor 0x3379) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        val shift = substitution(chars[0].code and 0xff)
        val mixed = salt xor seed
        // Low byte of the mixed value minus the shift, wrapped into 0..255; for example, a low
        // byte of 10 with a shift of 30 gives -20, which becomes 236.
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // Same derivation as the even key, using the second byte of the mixed value.
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // Rotates the 8-bit key right by 3 and mixes in the character just decoded, so each
            // even character depends on all earlier even characters of the same string.
            evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            // The odd positions use the same rotate-and-mix step on their own key, independent of
            // the even stream.
            oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }

    // Byte substitution used to derive the per-string keys
    private fun substitution(value: Int): Int = when (value) {
      // Callers pass a value masked with 0xff, so only 0..255 arrive here, and 255 is handled by
      // the else branch.
      0 -> 66
      1 -> 28
      2 -> 154
      3 -> 18
      4 -> 84
      5 -> 218
      6 -> 90
      7 -> 52
      8 -> 92
      9 -> 203
      10 -> 137
      11 -> 94
      12 -> 248
      13 -> 51
      14 -> 79
      15 -> 211
      16 -> 58
      17 -> 72
      18 -> 108
      19 -> 91
      20 -> 65
      21 -> 233
      22 -> 109
      23 -> 34
      24 -> 70
      25 -> 244
      26 -> 234
      27 -> 222
      28 -> 95
      29 -> 152
      30 -> 141
      31 -> 170
      32 -> 4
      33 -> 41
      34 -> 249
      35 -> 173
      36 -> 144
      37 -> 123
      38 -> 81
      39 -> 33
      40 -> 208
      41 -> 124
      42 -> 106
      43 -> 69
      44 -> 74
      45 -> 12
      46 -> 215
      47 -> 11
      48 -> 221
      49 -> 168
      50 -> 67
      51 -> 5
      52 -> 156
      53 -> 242
      54 -> 89
      55 -> 250
      56 -> 47
      57 -> 183
      58 -> 35
      59 -> 239
      60 -> 185
      61 -> 10
      62 -> 177
      63 -> 120
      64 -> 100
      65 -> 115
      66 -> 202
      67 -> 251
      68 -> 50
      69 -> 184
      70 -> 207
      71 -> 213
      72 -> 130
      73 -> 209
      74 -> 6
      75 -> 129
      76 -> 55
      77 -> 71
      78 -> 148
      79 -> 197
      80 -> 131
      81 -> 162
      82 -> 201
      83 -> 237
      84 -> 171
      85 -> 134
      86 -> 206
      87 -> 113
      88 -> 68
      89 -> 243
      90 -> 158
      91 -> 13
      92 -> 198
      93 -> 196
      94 -> 63
      95 -> 128
      96 -> 143
      97 -> 9
      98 -> 57
      99 -> 161
      100 -> 42
      101 -> 110
      102 -> 231
      103 -> 174
      104 -> 20
      105 -> 8
      106 -> 180
      107 -> 194
      108 -> 179
      109 -> 199
      110 -> 182
      111 -> 99
      112 -> 98
      113 -> 191
      114 -> 149
      115 -> 76
      116 -> 30
      117 -> 212
      118 -> 61
      119 -> 172
      120 -> 82
      121 -> 3
      122 -> 245
      123 -> 188
      124 -> 142
      125 -> 246
      126 -> 126
      127 -> 125
      128 -> 147
      129 -> 53
      130 -> 31
      131 -> 214
      132 -> 176
      133 -> 26
      134 -> 193
      135 -> 136
      136 -> 54
      137 -> 87
      138 -> 40
      139 -> 103
      140 -> 155
      141 -> 116
      142 -> 127
      143 -> 27
      144 -> 48
      145 -> 223
      146 -> 210
      147 -> 132
      148 -> 117
      149 -> 23
      150 -> 192
      151 -> 122
      152 -> 96
      153 -> 204
      154 -> 25
      155 -> 241
      156 -> 228
      157 -> 157
      158 -> 86
      159 -> 238
      160 -> 75
      161 -> 216
      162 -> 167
      163 -> 229
      164 -> 163
      165 -> 46
      166 -> 21
      167 -> 220
      168 -> 15
      169 -> 219
      170 -> 60
      171 -> 153
      172 -> 38
      173 -> 190
      174 -> 252
      175 -> 138
      176 -> 7
      177 -> 235
      178 -> 140
      179 -> 160
      180 -> 43
      181 -> 59
      182 -> 78
      183 -> 169
      184 -> 205
      185 -> 101
      186 -> 44
      187 -> 119
      188 -> 104
      189 -> 80
      190 -> 107
      191 -> 253
      192 -> 159
      193 -> 118
      194 -> 150
      195 -> 145
      196 -> 217
      197 -> 56
      198 -> 85
      199 -> 14
      200 -> 240
      201 -> 105
      202 -> 83
      203 -> 29
      204 -> 112
      205 -> 133
      206 -> 0
      207 -> 232
      208 -> 186
      209 -> 227
      210 -> 64
      211 -> 178
      212 -> 165
      213 -> 77
      214 -> 73
      215 -> 151
      216 -> 146
      217 -> 17
      218 -> 88
      219 -> 135
      220 -> 224
      221 -> 37
      222 -> 114
      223 -> 97
      224 -> 62
      225 -> 254
      226 -> 230
      227 -> 247
      228 -> 181
      229 -> 93
      230 -> 139
      231 -> 164
      232 -> 189
      233 -> 236
      234 -> 24
      235 -> 175
      236 -> 49
      237 -> 22
      238 -> 121
      239 -> 111
      240 -> 36
      241 -> 225
      242 -> 226
      243 -> 32
      244 -> 195
      245 -> 19
      246 -> 102
      247 -> 39
      248 -> 166
      249 -> 1
      250 -> 255
      251 -> 187
      252 -> 2
      253 -> 16
      254 -> 200
      else -> 45
    }

    /**
     * Uses the enum constant's name as the transport string that the facade events carry.
     */
    private fun toFacadeTransport(type: TransportType): String = type.name
  }

  /**
   * Set by connectGuest; reportDisconnect reads its state with !!, so it throws if connectGuest
   * has not run.
   */
  private var connection: Connection? = null

  /**
   * Captured from the connection in connectGuest and open to outside replacement through the
   * setter. logConnectedStatistics requires it to be non-null, and sendDisconnectStatistics
   * reports an error when it is null.
   */
  private var connectionInfo: ConnectionInfo? = null

  fun getConnectionInfo(): ConnectionInfo? {
    return connectionInfo
  }

  fun setConnectionInfo(connectionInfo: ConnectionInfo?) {
    this.connectionInfo = connectionInfo
  }

  /**
   * Assigned once at construction, so the reported duration is measured from when the service was
   * created, not from the call to connectGuest.
   */
  private var startTimeMillis: Long

  init {
    // The start time comes from a method resolved at runtime
    val args = MethodRegistry.arguments()
    val method = MethodRegistry.resolve(2860611668796278957L, 45341113132667L)
    startTimeMillis = try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      // Rethrows the exception raised inside the invoked method, so callers see that exception
      // rather than the reflection wrapper.
      throw e.targetException
    }
  }

  private var sessionId: String? = null

  /**
   * Non-null only when the join-link data is FacadeJoinLinkData with a facade session; while it is
   * null, both event senders log an error and send nothing.
   */
  private var eventSender: FacadeEventSender? = null

  fun connectGuest() {
    val manager2 = BackendConnectionService.getInstance(projectSession.project).connectionManager
    // The cast to RdServerConnectionManager throws if the backend uses another manager type, and
    // that happens before any field is captured.
    val connectorProvider = (manager2 as RdServerConnectionManager).clients.getConnection(projectSession.clientId)
    val manager = BackendJoinLinkManager.getInstance(projectSession.project)
    this.sessionId = manager.currentSessionId
    connection = connectorProvider.channel.connection
    connectionInfo = connection?.info
    val joinLinkData = manager.joinLinkData
    eventSender = (joinLinkData as? FacadeJoinLinkData)?.facadeSession?.eventSender

    // A missing sender is logged as an error only outside source runs and integration tests, and
    // in every case the method carries on and still launches statistics.
    if (eventSender == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decrypt(-1988462970 - -14168, 1988462970 - 30014, 3738928062117L.toInt()))
      }
    }
    // Runs statistics off the calling thread: the synchronous log first, then the connected event
    // with its retries.
    scope.launch(Dispatchers.IO) {
      logConnectedStatistics()
      sendConnectStatistics(manager2)
    }
  }

  fun reportDisconnect() {
    val connectionManager = BackendConnectionService.getInstance(projectSession.project).connectionManager
    // The reason depends only on whether the connection's current state is ConnectionClosed; the
    // two branches choose different table entries.
    val disconnectReason = if (connection!!.state.value is ConnectionClosed)
      decrypt(54918330 + 5302, 54918330 + 3881, 61503986606602L.toInt())
    else
      decrypt(54918330 + 5309, 54918330 + 7720, 61503986606602L.toInt())
    val args = MethodRegistry.arguments()
    val method = MethodRegistry.resolve(2577169376986238172L, 61503986606602L)
    val now = try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // Elapsed time in milliseconds, computed as the runtime-resolved current time minus
    // startTimeMillis.
    val durationMillis = now - startTimeMillis
    // The guest count, the user and the session id are read now, before launching, so the
    // background work uses these values rather than ones read later.
    val currentGuests = projectSession.project.service<CwmGuestsCounter>().currentGuestsCount()
    val user = FollowMeManager.getInstance(projectSession.project).getUser(projectSession.clientId)
    val sessionId = this.sessionId
    // Without a session id, the disconnect is logged as an error and neither the event nor the
    // statistics are sent.
    if (sessionId == null) {
      LOG.error(decrypt(54918330 + 5308, -54918330 - 21663, 61503986606602L.toInt()))
      return
    }
    scope.launchChildBackground {
      // Sends the facade event first, then logs statistics; each step catches its own failures, so
      // a failed send does not stop the log.
      sendDisconnectStatistics(connectionManager as RdServerConnectionManager, durationMillis, disconnectReason)
      logDisconnectedStatistics(durationMillis, currentGuests, user, sessionId)
    }
  }

  /**
   * Logs the connected event with the guest count, the permission model, the transport and the
   * host mode; any failure, including null dereferences, only produces a warning.
   */
  private fun logConnectedStatistics() {
    try {
      val guestsCount = ClientSessionsManager.getProjectSessions(projectSession.project, ClientKind.GUEST).size
      val clientPermissionModel = CwmSharedPermissionManager.getInstance(projectSession.project).getClientPermissionModel(projectSession)
      // Reads the manager's current session id again instead of using the field stored by
      // connectGuest.
      val sessionId = BackendJoinLinkManager.getInstance(projectSession.project).currentSessionId!!
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
        sessionId, projectSession.clientId, guestsCount, clientPermissionModel.toStatisticsData(), connectionInfo!!.transportType,
        AppMode.isRemoteDevHost()
      )
    }
    catch (t: Throwable) {
      LOG.warn(decrypt(-1458678030 - 12866, -1458678030 - 11914, 19171275315141L.toInt()) + t.message, t)
    }
  }

  private fun logDisconnectedStatistics(
    clientConnectionDurationInMillis: Long,
    currentGuests: Int,
    user: RdUserModel,
    sessionId: String
  ) {
    try {
      // Integer division truncates toward zero, so 119999 ms becomes 119 s and then 1 minute.
      val durationMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
        sessionId,
        ClientId(user.userId.clientIdValue),
        currentGuests,
        durationMinutes
      )
    }
    catch (t: Throwable) {
      LOG.warn(decrypt(-1728157950 - 13896, -1728157950 - 21194, 52929448772558L.toInt()) + t.message, t)
    }
  }

  /**
   * Looks the connection up again through the manager instead of using the captured field, then
   * collects the client's install id, moniker and user subject for the connected event.
   */
  private suspend fun sendConnectStatistics(connectionManager: RdServerConnectionManager) {
    try {
      val connection = connectionManager.clients.getConnection(projectSession.clientId).channel.connection
      val info = connection.info
                 ?: return LOG.error(decrypt(1939049580 + 18409, -1939049580 - 4359, 111885837133605L.toInt()))
      // The moniker and the user subject stay null unless the connection is an RdConnection whose
      // protocol holds a CwmClientModel.
      val clientModel = (connection as? RdConnection)?.protocol?.clientModel as? CwmClientModel
      val clientMoniker = clientModel?.let { getClientMoniker(it) }
      val userSubject = clientModel?.userSubject
      val clientInfo = connectionManager.getClientInfo(info)
      sendConnectedEventWithRetry(info.transportType, clientInfo.anonymizedInstallId, clientMoniker, userSubject)
    }
    catch (t: Throwable) {
      LOG.warn(decrypt(1939049580 + 18410, -1939049580 - 9695, 111885837133605L.toInt()) + t.message, t)
    }
  }

  /**
   * Builds the disconnected event from the connectionInfo and connection fields captured at
   * connect time rather than looking them up again.
   */
  private suspend fun sendDisconnectStatistics(
    connectionManager: RdServerConnectionManager,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String
  ) {
    try {
      val info = connectionInfo
                 ?: return LOG.error(decrypt(-1880592360 - -21014, 1880592360 - (-30569).toChar().code, 95702875697489L.toInt()))
      val clientModel = (connection as? RdConnection)?.protocol?.clientModel as? CwmClientModel
      val clientMoniker = clientModel?.let { getClientMoniker(it) }
      val userSubject = clientModel?.userSubject
      val clientInfo = connectionManager.getClientInfo(info)
      sendDisconnectedEventWithRetry(
        info.transportType,
        clientInfo.anonymizedInstallId,
        clientConnectionDurationInMillis,
        clientMoniker,
        disconnectReason,
        userSubject
      )
    }
    catch (t: Throwable) {
      LOG.warn(decrypt(-1880592360 - -21015, 1880592360 - 5210, 95702875697489L.toInt()) + t.message, t)
    }
  }

  private suspend fun sendConnectedEventWithRetry(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?
  ) {
    // Skips sending when no facade sender was captured; the error is logged only outside source
    // runs and integration tests.
    if (eventSender == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decrypt(-574217670 - -24252, 574217670 - (-24145).toChar().code, 18648173818753L.toInt()))
      }
      return
    }

    // Wraps the send in withExponentialRetry with arguments 2.0 and 3; exceptions that escape it
    // are caught as warnings in sendConnectStatistics.
    withExponentialRetry(2.0, 3) {
      eventSender!!.sendGuestConnected(
        toFacadeTransport(transportType),
        clientAnonymizedInstallId,
        connectedClientMoniker,
        connectedUserSubject
      )
    }
  }

  private suspend fun sendDisconnectedEventWithRetry(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?,
    disconnectReason: String,
    disconnectedUserSubject: String?
  ) {
    // Same guard as the connected path: without a captured sender nothing is sent.
    if (eventSender == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decrypt(-1406774310 - -23520, 1406774310 - 18493, 130264951332044L.toInt()))
      }
      return
    }

    // Uses the same retry arguments as the connected event; the duration is passed in
    // milliseconds, unlike the statistics log, which uses minutes.
    withExponentialRetry(2.0, 3) {
      eventSender!!.sendGuestDisconnected(
        toFacadeTransport(transportType),
        clientConnectionDurationInMillis,
        disconnectReason,
        clientAnonymizedInstallId,
        disconnectedClientMoniker,
        disconnectedUserSubject
      )
    }
  }
}
