/*
 * Reports one guest client's connect and disconnect to a remote event notifier and to the usage
 * statistics logger. connect() fills the shared fields (session id, connection, transport,
 * notifier) from the backend, then starts one IO coroutine that logs the connection and sends the
 * connected event. disconnect() reads those fields, works out a reason and a duration from
 * connectionStartTime, and starts a child background job that sends the disconnected event and
 * logs statistics. disconnect() dereferences connection with !!, so connect() must run first.
 * Failures in the background work become warnings and are not rethrown. Log messages come from a
 * companion table that is decoded lazily.
 */
package com.intellij.cwm.guest.lifecycle

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.guest.events.GuestEventNotifier
import com.intellij.cwm.guest.events.GuestMonikers
import com.intellij.cwm.guest.session.GuestSessionHost
import com.intellij.cwm.guest.session.link.RemoteJoinLinkData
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
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.rd.util.launchChildBackground
import com.intellij.platform.split.connection.S.K.b
import com.intellij.platform.split.connection.S.S.U.Y
import com.intellij.platform.split.connection.S.i
import com.intellij.platform.split.connection.S.r
import com.intellij.platform.split.connection.TransportType
import com.jetbrains.codeWithMe.S.f
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.y
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.v.A
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.reflect.InvocationTargetException

/**
 * One instance serves one client project session; coroutineScope owns every reporting coroutine
 * launched by connect() and disconnect().
 */
class GuestSessionService(
  private val session: ClientProjectSession,
  private val coroutineScope: CoroutineScope
) : LifetimedService() {

  /**
   * Null until connect() runs; trackDisconnection returns with an error when it is null, and
   * logConnected reads it with !! inside its catch.
   */
  var transport: Y? = null

  /**
   * Set only in connect(); disconnect() reads it with !!, so calling disconnect() first throws a
   * NullPointerException before anything is reported.
   */
  private var connection: r? = null
  /**
   * A snapshot taken in connect(); if it is null at disconnect(), no disconnected event and no
   * statistics are produced.
   */
  private var sessionId: String? = null
  /**
   * Stays null when the join link data is not RemoteJoinLinkData or has no event channel; both
   * send methods then return without sending anything.
   */
  private var notifier: GuestEventNotifier? = null

  /**
   * Assigned once at construction, so the reported duration runs from creation of the service, not
   * from the connect() call.
   */
  private var connectionStartTime: Long

  init {
    // The start timestamp is obtained through a reflectively resolved method
    val args = y.d()
    val method = y.d(8294392499872241278L, 105574043644626L)
    connectionStartTime = try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      // Rethrowing the cause means callers see the exception thrown by the invoked method, not the
      // reflection wrapper.
      throw e.targetException
    }
  }

  /**
   * Must be called before disconnect(); it only fills fields and schedules work, returning before
   * anything is reported.
   */
  fun connect() {
    val seed = 115861392617203L
    val connectionManager = GuestSessionHost.getInstance(session.project).connectionManager()
    // The cast throws ClassCastException if the manager is another type; reportConnected gets the
    // same manager and resolves the client session again on its own.
    val clientSession = (connectionManager as A).v().v(session.clientId)
    val joinLinkManager = BackendJoinLinkManager.getInstance(session.project)
    sessionId = joinLinkManager.getCurrentSessionId()
    connection = clientSession.v().v()
    transport = connection?.v()

    // Each step is null-safe, so any missing link in this chain leaves notifier null instead of
    // throwing.
    notifier = (joinLinkManager.getJoinLinkData() as? RemoteJoinLinkData)?.eventChannel()?.notifier()

    // A missing notifier is reported as an error only outside source runs and integration tests;
    // connect() continues either way.
    if (notifier == null && !PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
      LOG.error(decodeString(354806490 + 16109, 354806490 + 19419, seed.toInt()))
    }

    // The two steps run in order in one coroutine; logConnected catches its own failures, so
    // reportConnected still runs after it.
    coroutineScope.launch(Dispatchers.IO) {
      logConnected()
      reportConnected(connectionManager)
    }
  }

  fun disconnect() {
    val seed = 137933349460455L
    val connectionManager = GuestSessionHost.getInstance(session.project).connectionManager()
    // The current state value of the connection picks which of two reason strings is sent with the
    // disconnected event.
    val isConnected = connection!!.v().value is i
    val disconnectReason = if (isConnected) {
      decodeString(474735540 + 31518, 474735540 + 8899, seed.toInt())
    }
    else {
      decodeString(474735540 + 31521, 474735540 + 19590, seed.toInt())
    }
    val args = y.d()
    val method = y.d(1742479088416652619L, seed)
    val now = try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // Elapsed wall time from construction; for example, start 1000 and now 61000 give 60000 ms.
    val clientConnectionDurationInMillis = now - connectionStartTime
    // Taken at once rather than inside the coroutine, so the statistic holds the guest count at
    // the moment disconnect() is called.
    val currentGuests = session.project.service<GuestCounter>().count()
    val user = FollowMeManager.getInstance(session.project).getUser(session.clientId)
    val joinLinkId = sessionId
    // A missing session id stops here, before any coroutine is launched.
    if (joinLinkId == null) {
      LOG.error(decodeString(474735540 + 31520, -474735540 - 11660, seed.toInt()))
      return
    }
    // trackDisconnection catches every Throwable, so logDisconnected still runs when sending the
    // event fails.
    coroutineScope.launchChildBackground {
      trackDisconnection(connectionManager as A, clientConnectionDurationInMillis, disconnectReason)
      logDisconnected(clientConnectionDurationInMillis, currentGuests, user, joinLinkId)
    }
  }

  /**
   * Reads the transport and connection fields when the coroutine runs, not when disconnect() was
   * called.
   */
  private suspend fun trackDisconnection(
    connectionManager: A,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String
  ) {
    val seed = 97342891461374L
    try {
      val clientTransport = transport
      if (clientTransport == null) {
        LOG.error(decodeString(1752668040 + 13894, 1752668040 + 15627, seed.toInt()))
        return
      }
      // If the connection is not a b, the moniker and user subject stay null and the event is
      // still sent with nulls.
      val backendConnection = connection as? b
      val guestSubject = backendConnection?.v()?.v() as? f
      val disconnectedClientMoniker = guestSubject?.let {
        GuestMonikers.of(it)
      }
      val disconnectedUserSubject = guestSubject?.U()
      // The value taken from clientInfo is passed as the anonymized install id.
      val clientInfo = connectionManager.v(clientTransport)

      sendDisconnectedEvent(
        clientTransport.v(),
        clientInfo.v(),
        clientConnectionDurationInMillis,
        disconnectedClientMoniker,
        disconnectReason,
        disconnectedUserSubject,
      )
    }
    catch (e: Throwable) {
      // Any failure, from the lookups or from the retried notifier call, ends here as a warning
      // with the exception message appended.
      LOG.warn(decodeString(1752668040 + 13895, -1752668040 - 3600, seed.toInt()) + e.message, e)
    }
  }

  /**
   * Resolves the session, connection and transport again from the manager instead of using the
   * fields that connect() set.
   */
  private suspend fun reportConnected(connectionManager: A) {
    val seed = 11407206625378L
    try {
      val clientSession = connectionManager.v().v(session.clientId)
      val clientConnection = clientSession.v().v()
      val clientTransport = clientConnection.v()
      // No transport means no event: the method logs an error and returns.
      if (clientTransport == null) {
        LOG.error(decodeString(-226488960 - 5667, -226488960 - 7198, seed.toInt()))
        return
      }
      val backendConnection = clientConnection as? b
      val guestSubject = backendConnection?.v()?.v() as? f
      val connectedClientMoniker = guestSubject?.let {
        GuestMonikers.of(it)
      }
      val connectedUserSubject = guestSubject?.U()
      val clientInfo = connectionManager.v(clientTransport)

      sendConnectedEvent(
        clientTransport.v(),
        clientInfo.v(),
        connectedClientMoniker,
        connectedUserSubject
      )
    }
    catch (e: Throwable) {
      LOG.warn(decodeString(-226488960 - 5666, 226488960 + 19620, seed.toInt()) + e.message, e)
    }
  }

  private fun logConnected() {
    val seed = 78934426840480L
    try {
      // Counts the guest sessions of the project at the moment this coroutine runs.
      val currentGuestsCount = ClientSessionsManager.getProjectSessions(session.project, ClientKind.GUEST).size
      val cwmPermissionModel =
        CwmSharedPermissionManager.getInstance(session.project).getClientPermissionModel(session)
      // Throws when there is no current session id; the catch below turns that into a warning, so
      // the connected statistic is skipped.
      val joinLinkId = BackendJoinLinkManager.getInstance(session.project).getCurrentSessionId()!!
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
        joinLinkId,
        session.clientId,
        currentGuestsCount,
        cwmPermissionModel.toStatisticsData(),
        transport!!.v(),
        AppMode.isRemoteDevHost()
      )
    }
    catch (e: Throwable) {
      LOG.warn(decodeString(1517921670 - (-1300).toChar().code, 1517921670 - (-18739).toChar().code, seed.toInt()) + e.message, e)
    }
  }

  private fun logDisconnected(
    clientConnectionDurationInMillis: Long,
    currentGuests: Int,
    user: RdUserModel,
    joinLinkId: String
  ) {
    val seed = 22062630294390L
    try {
      // Integer division truncates; 150000 ms is 150 s, which gives 2 minutes, and any duration
      // under a minute is logged as 0.
      val clientConnectionDurationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
        joinLinkId,
        ClientId(user.userId.clientIdValue),
        currentGuests,
        clientConnectionDurationInMinutes
      )
    }
    catch (e: Throwable) {
      LOG.warn(decodeString(-616684350 + -(-28555).toChar().code, 616684350 + 18214, seed.toInt()) + e.message, e)
    }
  }

  /**
   * Returns quietly when there is no notifier, and logs an error only outside source runs and
   * integration tests.
   */
  private suspend fun sendConnectedEvent(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?,
  ) {
    val seed = 81406323575468L
    if (notifier == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decodeString(-486531840 + -(-28820).toChar().code, -486531840 - 22374, seed.toInt()))
      }
      return
    }

    // The !! inside the retried block relies on the null check above; the shown code never sets
    // notifier back to null.
    withExponentialRetry(2.0, 3) {
      notifier!!.notifyConnected(
        toNotifierTransport(transportType),
        clientAnonymizedInstallId,
        connectedClientMoniker,
        connectedUserSubject
      )
    }
  }

  /**
   * Same notifier guard as sendConnectedEvent, used for the disconnect path.
   */
  private suspend fun sendDisconnectedEvent(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?,
    disconnectReason: String,
    disconnectedUserSubject: String?,
  ) {
    val seed = 45044484684273L
    if (notifier == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        LOG.error(decodeString(-1132313730 - -15178, 1132313730 - 14119, seed.toInt()))
      }
      return
    }

    withExponentialRetry(2.0, 3) {
      // Argument order differs from the parameter order here: duration and reason come before the
      // install id.
      notifier!!.notifyDisconnected(
        toNotifierTransport(transportType),
        clientConnectionDurationInMillis,
        disconnectReason,
        clientAnonymizedInstallId,
        disconnectedClientMoniker,
        disconnectedUserSubject,
      )
    }
  }

  companion object {
    /**
     * Filled once in the static init block; indexes match those computed in decodeString.
     */
    private val encodedStrings: Array<String?>
    /**
     * A lazy cache of decoded texts, the same size as encodedStrings; an entry is filled on its
     * first request.
     */
    private val decodedStrings: Array<String?>

    init {
      // Builds the encoded string table from two blocks of length-prefixed parts
      val strings = arrayOfNulls<String>(17)
      var count = 0
      var data = ""
      var dataLength = data.length
      // Loop state: the length of the current part, a cursor that starts one before the data, a
      // salt, and a flag marking the second and final block.
      var partLength = '\u000e'.code
      var position = -1
      var salt = 1
      var lastBlock = false
      while (true) {
        // Moves past the length character, or to index 0 on the first pass.
        position++
        val chars = data.substring(position, position + partLength).toCharArray()
        var charIndex = 0
        do {
          // Seven masks cycle by character index, each combined with the block's salt before the
          // xor.
          val mask = when (charIndex % 7) {
            0 -> 107
            1 -> 92
            2 -> 29
            3 -> 44
            4 -> 55
            5 -> 114
            else -> 11
          }
          chars[charIndex] = (chars[charIndex].code xor (salt xor mask)).toChar()
          charIndex++
        }
        while (charIndex < chars.size)
        strings[count++] = String(chars).intern()
        position += partLength
        // While data remains, the character after a part gives the length of the next part.
        if (position < dataLength) {
          partLength = data[position].code
          continue
        }
        // The second exhausted block ends the loop; the first switches to the new data, length and
        // salt.
        if (lastBlock) break
        lastBlock = true
        data = ""
        dataLength = data.length
        partLength = 'G'.code
        position = -1
        salt = 21
      }
      encodedStrings = strings
      decodedStrings = arrayOfNulls(17)
    }

    private val LOG = logger<GuestSessionService>()

    /**
     * Sends the enum constant's name as the transport string.
     */
    private fun toNotifierTransport(type: TransportType): String = type.name

    // Decodes an entry of the string table on first use and caches it
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // The index mixes id, key and a constant into 16 bits; the result must fall in 0..16, or the
      // array access throws.
      val index = (id xor key xor 0x4736) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The first encoded character's low byte selects a shift from a fixed 256-entry table.
        val shift = when (chars[0].code and 0xff) {
          0 -> 78
          1 -> 1
          2 -> 206
          3 -> 79
          4 -> 4
          5 -> 113
          6 -> 2
          7 -> 13
          8 -> 227
          9 -> 173
          10 -> 237
          11 -> 161
          12 -> 11
          13 -> 27
          14 -> 10
          15 -> 85
          16 -> 251
          17 -> 72
          18 -> 127
          19 -> 70
          20 -> 235
          21 -> 147
          22 -> 58
          23 -> 160
          24 -> 155
          25 -> 171
          26 -> 33
          27 -> 156
          28 -> 103
          29 -> 168
          30 -> 77
          31 -> 95
          32 -> 174
          33 -> 228
          34 -> 244
          35 -> 120
          36 -> 102
          37 -> 185
          38 -> 186
          39 -> 0
          40 -> 239
          41 -> 153
          42 -> 60
          43 -> 20
          44 -> 67
          45 -> 149
          46 -> 109
          47 -> 150
          48 -> 142
          49 -> 169
          50 -> 25
          51 -> 131
          52 -> 225
          53 -> 162
          54 -> 246
          55 -> 121
          56 -> 47
          57 -> 34
          58 -> 229
          59 -> 56
          60 -> 101
          61 -> 57
          62 -> 82
          63 -> 157
          64 -> 159
          65 -> 30
          66 -> 106
          67 -> 114
          68 -> 198
          69 -> 170
          70 -> 107
          71 -> 190
          72 -> 255
          73 -> 243
          74 -> 28
          75 -> 188
          76 -> 163
          77 -> 248
          78 -> 197
          79 -> 219
          80 -> 12
          81 -> 178
          82 -> 98
          83 -> 236
          84 -> 139
          85 -> 126
          86 -> 9
          87 -> 53
          88 -> 99
          89 -> 100
          90 -> 179
          91 -> 245
          92 -> 124
          93 -> 129
          94 -> 35
          95 -> 110
          96 -> 31
          97 -> 140
          98 -> 51
          99 -> 18
          100 -> 16
          101 -> 24
          102 -> 130
          103 -> 220
          104 -> 210
          105 -> 253
          106 -> 117
          107 -> 180
          108 -> 83
          109 -> 66
          110 -> 21
          111 -> 226
          112 -> 214
          113 -> 105
          114 -> 247
          115 -> 128
          116 -> 203
          117 -> 199
          118 -> 73
          119 -> 135
          120 -> 80
          121 -> 68
          122 -> 183
          123 -> 241
          124 -> 7
          125 -> 164
          126 -> 254
          127 -> 76
          128 -> 22
          129 -> 145
          130 -> 193
          131 -> 212
          132 -> 61
          133 -> 55
          134 -> 37
          135 -> 19
          136 -> 209
          137 -> 144
          138 -> 204
          139 -> 54
          140 -> 43
          141 -> 64
          142 -> 217
          143 -> 202
          144 -> 45
          145 -> 201
          146 -> 50
          147 -> 211
          148 -> 172
          149 -> 177
          150 -> 3
          151 -> 192
          152 -> 223
          153 -> 134
          154 -> 59
          155 -> 158
          156 -> 87
          157 -> 234
          158 -> 44
          159 -> 97
          160 -> 167
          161 -> 240
          162 -> 36
          163 -> 194
          164 -> 74
          165 -> 176
          166 -> 32
          167 -> 205
          168 -> 111
          169 -> 200
          170 -> 23
          171 -> 115
          172 -> 96
          173 -> 136
          174 -> 238
          175 -> 6
          176 -> 224
          177 -> 89
          178 -> 137
          179 -> 189
          180 -> 38
          181 -> 165
          182 -> 182
          183 -> 48
          184 -> 39
          185 -> 71
          186 -> 222
          187 -> 166
          188 -> 152
          189 -> 26
          190 -> 181
          191 -> 88
          192 -> 242
          193 -> 184
          194 -> 94
          195 -> 29
          196 -> 133
          197 -> 49
          198 -> 146
          199 -> 42
          200 -> 116
          201 -> 231
          202 -> 143
          203 -> 8
          204 -> 207
          205 -> 14
          206 -> 119
          207 -> 196
          208 -> 141
          209 -> 17
          210 -> 195
          211 -> 112
          212 -> 232
          213 -> 15
          214 -> 84
          215 -> 63
          216 -> 175
          217 -> 138
          218 -> 104
          219 -> 90
          220 -> 93
          221 -> 108
          222 -> 92
          223 -> 213
          224 -> 122
          225 -> 118
          226 -> 52
          227 -> 125
          228 -> 216
          229 -> 250
          230 -> 86
          231 -> 123
          232 -> 249
          233 -> 208
          234 -> 91
          235 -> 154
          236 -> 75
          237 -> 46
          238 -> 132
          239 -> 151
          240 -> 5
          241 -> 62
          242 -> 252
          243 -> 221
          244 -> 81
          245 -> 218
          246 -> 41
          247 -> 233
          248 -> 191
          249 -> 69
          250 -> 215
          251 -> 148
          252 -> 187
          253 -> 40
          254 -> 230
          else -> 65
        }
        // seed and key are combined once; the low byte seeds the mask for even positions and the
        // next byte the mask for odd positions.
        val mixed = seed xor key
        var evenMask = (mixed and 0xff) - shift
        // Wraps the difference back into 0..255; for example, a low byte of 10 with a shift of 20
        // gives -10, which becomes 246.
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - shift
        if (oddMask < 0) {
          oddMask += 256
        }
        // Even and odd positions each keep their own running mask, so every character depends on
        // earlier decoded characters of the same parity, and decoding has to go from front to
        // back.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenMask).toChar()
            // An 8-bit rotate right by 3, with 1 becoming 32, then an xor with the decoded
            // character; the result is masked to a byte.
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Interned and cached, so later calls with the same index return the same instance without
        // decoding again.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }
}
