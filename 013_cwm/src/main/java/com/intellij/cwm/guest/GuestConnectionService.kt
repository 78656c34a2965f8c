/*
 * Tracks one guest connection for a client project session and reports when it starts and ends,
 * both to a client notifier and to the lifecycle usage logger. connectGuest must run first: it
 * caches the session id, connection, transport info and notifier in fields, then on an IO
 * coroutine records a start value and runs handleConnect and logGuestConnected in that order.
 * reportDuration later reads those cached fields, subtracts the start value from a newly resolved
 * one, and hands the result to handleDisconnect and logGuestDisconnected on a background child
 * coroutine. Log messages come from a packed string table that the companion unpacks once and
 * decodes lazily into a cache.
 */
package com.intellij.cwm.guest

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.core.host.join.NotifyingJoinLinkData
import com.intellij.cwm.core.host.services.HostServices
import com.intellij.cwm.core.notification.ClientMonikers
import com.intellij.cwm.core.notification.ClientNotifier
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
import com.intellij.platform.split.connection.session.ConnectionLostState
import com.intellij.platform.split.connection.session.GuestConnection
import com.intellij.platform.split.connection.session.guest.IdentifiedGuestConnection
import com.intellij.platform.split.connection.session.info.transport.TransportConnectionInfo
import com.jetbrains.codeWithMe.identity.UserIdentity
import com.jetbrains.codeWithMe.model.CallResolver
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.ServerConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.reflect.InvocationTargetException

/**
 * Holds mutable per-connection state with no synchronization, so calls to connectGuest and
 * reportDuration are expected to be made in sequence.
 */
class GuestConnectionService(
  private val session: ClientProjectSession,
  private val scope: CoroutineScope,
) : LifetimedService() {

  // Timestamp read through a reflectively resolved call.
  private var guestConnectedAt: Long = run {
    // The value is resolved at construction so that guestConnectedAt is never unset; connectGuest
    // overwrites it once a guest actually connects.
    val args = CallResolver.arguments()
    val method = CallResolver.method(-7271896149499339251L, 37762024184543L)
    try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      // Rethrows the exception raised inside the invoked method instead of the reflection wrapper,
      // so callers see the underlying failure type.
      throw e.targetException
    }
  }
  /**
   * Null until connectGuest runs; reportDuration dereferences it with !!, so calling it first
   * throws.
   */
  private var guestConnection: GuestConnection? = null
  private var connectionInfo: TransportConnectionInfo? = null
  /**
   * Captured at connect time so that the disconnect log carries the same session id even if the
   * join link manager moves on to a new session.
   */
  private var guestSessionId: String? = null
  /**
   * Null when the join link data is not a NotifyingJoinLinkData or yields no notifier; the notify
   * methods then return without notifying.
   */
  private var clientNotifier: ClientNotifier? = null

  fun getConnectionInfo(): TransportConnectionInfo? = connectionInfo

  /**
   * Replaces the info that handleDisconnect later reads; handleConnect ignores this field and
   * reads the info straight from the registry.
   */
  fun setConnectionInfo(value: TransportConnectionInfo?) {
    connectionInfo = value
  }

  fun connectGuest() {
    // Each stringKey is truncated with toInt() and passed as methodKey, so only its low 32 bits
    // affect decoding.
    val stringKey = 28406209102400L
    val hostConnectionManager = HostServices.getInstance(session.project).connectionManager()
    // The cast assumes the host connection manager is a ServerConnectionManager; any other
    // implementation throws ClassCastException here.
    val guestEntry = (hostConnectionManager as ServerConnectionManager).registry().entryFor(session.clientId)
    val joinLinkManager = BackendJoinLinkManager.getInstance(session.project)
    guestSessionId = joinLinkManager.currentSessionId
    guestConnection = guestEntry.holder().connection()
    connectionInfo = guestConnection?.connectionInfo()
    clientNotifier = (joinLinkManager.joinLinkData as? NotifyingJoinLinkData)?.notifierProvider()?.clientNotifier()
    if (clientNotifier == null) {
      // The missing-notifier error is suppressed when running from sources or in integration
      // tests, where no notifier is expected.
      if (!(PluginManagerCore.isRunningFromSources() || ApplicationManagerEx.isInIntegrationTest())) {
        LOG.error(decryptString(-704632320 - -32081, -704632320 - -32465, stringKey.toInt()))
      }
    }
    // Work after this point runs asynchronously, so connectGuest returns before the connect
    // notification and log entry are produced.
    scope.launch(Dispatchers.IO) {
      val args = CallResolver.arguments()
      val method = CallResolver.method(-7271896149499339251L, 37762024184543L)
      // The start value is taken again here, just before notifying, so the duration measured in
      // reportDuration counts from this moment rather than from construction.
      guestConnectedAt = try {
        method.invoke(null, *args) as Long
      }
      catch (e: InvocationTargetException) {
        throw e.targetException
      }
      // handleConnect runs to completion, including its retries, before logGuestConnected is
      // called.
      handleConnect(hostConnectionManager as ServerConnectionManager)
      logGuestConnected()
    }
  }

  fun reportDuration() {
    val stringKey = 20100344906034L
    val hostConnectionManager = HostServices.getInstance(session.project).connectionManager()
    // Throws NullPointerException if connectGuest has not run, since the connection is only set
    // there.
    val connection = guestConnection!!
    // A connection whose current state is ConnectionLostState gets one reason string; every other
    // state, including a normal close, gets the other.
    val disconnectReason =
      if (connection.state().value is ConnectionLostState) decryptString(-101972460 - 41458, -101972460 - 60681, stringKey.toInt())
      else decryptString(-101972460 - 41455, 101972460 + 40972, stringKey.toInt())
    val args = CallResolver.arguments()
    val method = CallResolver.method(69868351436686816L, stringKey)
    val now = try {
      method.invoke(null, *args) as Long
    }
    catch (e: InvocationTargetException) {
      throw e.targetException
    }
    // Example: a start value of 1000 and a current value of 61000 give 60000, which
    // logGuestDisconnected turns into 1 minute.
    val connectionDurationInMillis = now - guestConnectedAt
    // Guest count and user are read synchronously before launching, so the log reflects the state
    // at the moment reportDuration is called.
    val currentGuests = session.project.service<GuestCountService>().currentGuestCount()
    val user = FollowMeManager.getInstance(session.project).getUser(session.clientId)
    val currentSessionId = guestSessionId
    // Without a session id nothing is sent: neither the notifier nor the usage logger is called.
    if (currentSessionId == null) {
      LOG.error(decryptString(-101972460 - 41456, 101972460 + 40910, stringKey.toInt()))
      return
    }
    // Disconnect notification finishes, including retries, before the lifecycle log entry is
    // written.
    scope.launchChildBackground {
      handleDisconnect(
        hostConnectionManager as ServerConnectionManager,
        connectionDurationInMillis,
        disconnectReason,
      )
      logGuestDisconnected(
        connectionDurationInMillis,
        currentGuests,
        user,
        currentSessionId,
      )
    }
  }

  /**
   * Every Throwable is caught and logged as a warning, so a failed notification never propagates
   * into the launching coroutine.
   */
  private suspend fun handleDisconnect(
    connectionManager: ServerConnectionManager,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String,
  ) {
    val stringKey = 130729967986059L
    try {
      // Uses the cached field rather than the registry, because the guest's registry entry may
      // already be gone when it disconnects.
      val connectionInfo = connectionInfo
      if (connectionInfo == null) {
        LOG.error(decryptString(-246542670 - 19988, -246542670 - 33803, stringKey.toInt()))
        return
      }
      // Identity details are used only when the connection is an IdentifiedGuestConnection with
      // UserIdentity details; otherwise moniker and subject stay null and are sent as null.
      val guestIdentity = (guestConnection as? IdentifiedGuestConnection)?.identity()?.details() as? UserIdentity
      val disconnectedClientMoniker = guestIdentity?.let { ClientMonikers.moniker(it) }
      val disconnectedUserSubject = guestIdentity?.subject()
      val installInfo = connectionManager.installInfo(connectionInfo)
      notifyClientDisconnected(
        connectionInfo.transportType(),
        installInfo.anonymizedInstallId(),
        clientConnectionDurationInMillis,
        disconnectedClientMoniker,
        disconnectReason,
        disconnectedUserSubject,
      )
    } catch (e: Throwable) {
      LOG.warn(decryptString(-246542670 - 19987, -246542670 - 6171, stringKey.toInt()) + e.message, e)
    }
  }

  /**
   * Mirrors handleDisconnect but rereads the connection from the registry, so it does not depend
   * on the fields set by connectGuest.
   */
  private suspend fun handleConnect(connectionManager: ServerConnectionManager) {
    val stringKey = 44520990821377L
    try {
      val guestEntry = connectionManager.registry().entryFor(session.clientId)
      val connection = guestEntry.holder().connection()
      val connectionInfo = connection.connectionInfo()
      // Missing transport info is logged as an error and ends the method without notifying; it is
      // not treated as an exception.
      if (connectionInfo == null) {
        LOG.error(decryptString(-640145880 - 32013, 640145880 + 32531, stringKey.toInt()))
        return
      }
      val guestIdentity = (connection as? IdentifiedGuestConnection)?.identity()?.details() as? UserIdentity
      val connectedClientMoniker = guestIdentity?.let { ClientMonikers.moniker(it) }
      val connectedUserSubject = guestIdentity?.subject()
      val installInfo = connectionManager.installInfo(connectionInfo)
      notifyClientConnected(
        connectionInfo.transportType(),
        installInfo.anonymizedInstallId(),
        connectedClientMoniker,
        connectedUserSubject,
      )
    } catch (e: Throwable) {
      LOG.warn(decryptString(-640145880 - 32016, -640145880 - 42454, stringKey.toInt()) + e.message, e)
    }
  }

  private suspend fun notifyClientDisconnected(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?,
    disconnectReason: String,
    disconnectedUserSubject: String?,
  ) {
    val stringKey = 1656013915034L
    // The null check is repeated here because the notifier field is only set once, in
    // connectGuest, and may be null for sessions without notifying join links.
    if (clientNotifier == null) {
      if (!(PluginManagerCore.isRunningFromSources() || ApplicationManagerEx.isInIntegrationTest())) {
        LOG.error(decryptString(-1843499550 + 63652, 1843499550 - 64219, stringKey.toInt()))
      }
      return
    }
    // The whole notifier call is wrapped in withExponentialRetry with 2.0 and 3 as its arguments;
    // the !! rereads the field, which was checked non-null just above.
    withExponentialRetry(2.0, 3) {
      clientNotifier!!.notifyClientDisconnected(
        toNotifierTransport(transportType),
        clientConnectionDurationInMillis,
        disconnectReason,
        clientAnonymizedInstallId,
        disconnectedClientMoniker,
        disconnectedUserSubject)
    }
  }

  private suspend fun notifyClientConnected(
    transportType: TransportType,
    clientAnonymizedInstallId: String,
    connectedClientMoniker: String?,
    connectedUserSubject: String?,
  ) {
    val stringKey = 18295389354781L
    if (clientNotifier == null) {
      if (!(PluginManagerCore.isRunningFromSources() || ApplicationManagerEx.isInIntegrationTest())) {
        LOG.error(decryptString(-1171372590 - -22574, -1171372590 - -21695, stringKey.toInt()))
      }
      return
    }
    // Same retry wrapping and argument order as the disconnect path, minus duration and reason.
    withExponentialRetry(2.0, 3) {
      clientNotifier!!.notifyClientConnected(
        toNotifierTransport(transportType),
        clientAnonymizedInstallId,
        connectedClientMoniker,
        connectedUserSubject)
    }
  }

  private fun logGuestDisconnected(
    clientConnectionDurationInMillis: Long,
    currentGuests: Int,
    userModel: RdUserModel,
    currentSessionId: String,
  ) {
    val stringKey = 63480678560707L
    try {
      CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
        currentSessionId,
        ClientId(userModel.userId.clientIdValue),
        currentGuests,
        (clientConnectionDurationInMillis / 1000 / 60).toInt(),
      )
    } catch (e: Throwable) {
      LOG.warn(decryptString(1061929140 + 5673, -1061929140 - 12084, stringKey.toInt()) + e.message, e)
    }
  }

  private fun logGuestConnected() {
    val stringKey = 60990160801800L
    try {
      // Counts guest sessions at the time of logging, which may differ from the count when the
      // connection started.
      val guests = ClientSessionsManager.getProjectSessions(session.project, ClientKind.GUEST).size
      val hostPermissions =
        CwmSharedPermissionManager.getInstance(session.project).getClientPermissionModel(session)
      // A null session id or null connectionInfo throws here and is caught below, so the connect
      // event is then only logged as a warning.
      val currentSessionId = BackendJoinLinkManager.getInstance(session.project).currentSessionId!!
      CodeWithMeLifecycleLogger.onCwmGuestConnected(
        currentSessionId,
        session.clientId,
        guests,
        hostPermissions.toStatisticsData(),
        connectionInfo!!.transportType(),
        AppMode.isRemoteDevHost(),
      )
    } catch (e: Throwable) {
      LOG.warn(decryptString(1625268000 - 43529, -1625268000 + 49184, stringKey.toInt()) + e.message, e)
    }
  }

  private companion object {
    /**
     * Filled once when the companion initializes; decryptString indexes into it and trusts the
     * index to be in range.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Lazily filled cache of decoded strings, parallel to encryptedStrings and sized to the same
     * 17 entries.
     */
    private val decryptedStrings = arrayOfNulls<String>(17)
    private val LOG = Logger.getInstance(GuestConnectionService::class.java)

    /**
     * Transport types are sent to the notifier as their toString form.
     */
    private fun toNotifierTransport(type: TransportType): String = type.toString()

    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(17)
      val count = unpackBlock("", '\u000e'.code, 15, strings, 0)
      // The second block starts at the index returned by the first, so both blocks fill the table
      // contiguously.
      unpackBlock("", 'G'.code, 26, strings, count)
      return strings
    }

    // Splits a packed block into length-prefixed chunks and unmasks each chunk.
    private fun unpackBlock(packed: String, firstLength: Int, blockKey: Int, target: Array<String?>, start: Int): Int {
      // Chunk format: the first chunk has length firstLength and each later chunk is preceded by
      // one char giving its length.
      var index = start
      var position = -1
      var length = firstLength
      while (true) {
        // Starting at -1 makes the first increment land on 0; later increments step past the
        // length char read at the end of the previous pass.
        position++
        val chars = packed.substring(position, position + length).toCharArray()
        for (i in chars.indices) {
          // The mask repeats every 7 characters and is combined with blockKey, so equal characters
          // at different positions encode differently.
          val mask = when (i % 7) {
            0 -> 19
            1 -> 95
            2 -> 88
            3 -> 98
            4 -> 103
            5 -> 118
            else -> 85
          }
          chars[i] = (chars[i].code xor (blockKey xor mask)).toChar()
        }
        // Interning returns the canonical instance of each unpacked string.
        target[index++] = String(chars).intern()
        position += length
        // Reaching the end exactly after a chunk ends the block; the returned index is the next
        // free slot in target.
        if (position >= packed.length) {
          return index
        }
        // Example with firstLength 3: chars 0 to 2 form the first chunk, position becomes 3, the
        // char at 3 gives the next length, and the next pass starts reading at 4.
        length = packed[position].code
      }
    }

    // Decodes an entry of the packed string table, caching the result.
    private fun decryptString(indexKey: Int, seedKey: Int, methodKey: Int): String {
      // The keys must combine to an index from 0 to 16, or the array accesses below throw.
      val index = (indexKey xor methodKey xor 0x6513) and 0xffff
      // Each entry is decoded at most once; later calls return the cached string.
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first encoded char selects a shift from the 256-way table, which
        // both running keys subtract from their starting byte.
        val shift = when (chars[0].code and 0xff) {
          0 -> 211; 1 -> 99; 2 -> 125; 3 -> 23; 4 -> 46; 5 -> 235; 6 -> 224; 7 -> 249
          8 -> 248; 9 -> 116; 10 -> 208; 11 -> 89; 12 -> 93; 13 -> 138; 14 -> 35; 15 -> 120
          16 -> 28; 17 -> 106; 18 -> 108; 19 -> 197; 20 -> 4; 21 -> 184; 22 -> 225; 23 -> 154
          24 -> 181; 25 -> 155; 26 -> 129; 27 -> 57; 28 -> 94; 29 -> 68; 30 -> 250; 31 -> 31
          32 -> 173; 33 -> 69; 34 -> 103; 35 -> 163; 36 -> 245; 37 -> 172; 38 -> 255; 39 -> 237
          40 -> 111; 41 -> 217; 42 -> 227; 43 -> 119; 44 -> 72; 45 -> 247; 46 -> 251; 47 -> 162
          48 -> 77; 49 -> 150; 50 -> 216; 51 -> 134; 52 -> 40; 53 -> 9; 54 -> 142; 55 -> 3
          56 -> 168; 57 -> 114; 58 -> 95; 59 -> 90; 60 -> 86; 61 -> 41; 62 -> 63; 63 -> 37
          64 -> 67; 65 -> 131; 66 -> 96; 67 -> 158; 68 -> 157; 69 -> 170; 70 -> 92; 71 -> 161
          72 -> 242; 73 -> 191; 74 -> 62; 75 -> 104; 76 -> 6; 77 -> 132; 78 -> 164; 79 -> 49
          80 -> 38; 81 -> 221; 82 -> 169; 83 -> 25; 84 -> 107; 85 -> 101; 86 -> 210; 87 -> 128
          88 -> 59; 89 -> 16; 90 -> 32; 91 -> 222; 92 -> 55; 93 -> 118; 94 -> 53; 95 -> 83
          96 -> 187; 97 -> 198; 98 -> 220; 99 -> 30; 100 -> 14; 101 -> 109; 102 -> 241; 103 -> 21
          104 -> 70; 105 -> 204; 106 -> 85; 107 -> 246; 108 -> 194; 109 -> 171; 110 -> 183; 111 -> 36
          112 -> 223; 113 -> 8; 114 -> 238; 115 -> 121; 116 -> 39; 117 -> 153; 118 -> 0; 119 -> 148
          120 -> 141; 121 -> 139; 122 -> 140; 123 -> 29; 124 -> 47; 125 -> 136; 126 -> 202; 127 -> 124
          128 -> 73; 129 -> 244; 130 -> 11; 131 -> 133; 132 -> 34; 133 -> 127; 134 -> 234; 135 -> 66
          136 -> 182; 137 -> 113; 138 -> 88; 139 -> 219; 140 -> 44; 141 -> 76; 142 -> 137; 143 -> 80
          144 -> 27; 145 -> 2; 146 -> 159; 147 -> 193; 148 -> 81; 149 -> 200; 150 -> 82; 151 -> 65
          152 -> 43; 153 -> 50; 154 -> 253; 155 -> 188; 156 -> 115; 157 -> 84; 158 -> 192; 159 -> 205
          160 -> 5; 161 -> 97; 162 -> 42; 163 -> 110; 164 -> 74; 165 -> 100; 166 -> 130; 167 -> 51
          168 -> 147; 169 -> 201; 170 -> 151; 171 -> 54; 172 -> 60; 173 -> 152; 174 -> 232; 175 -> 15
          176 -> 254; 177 -> 206; 178 -> 17; 179 -> 18; 180 -> 180; 181 -> 58; 182 -> 185; 183 -> 156
          184 -> 112; 185 -> 146; 186 -> 167; 187 -> 105; 188 -> 243; 189 -> 230; 190 -> 189; 191 -> 165
          192 -> 7; 193 -> 199; 194 -> 240; 195 -> 122; 196 -> 144; 197 -> 78; 198 -> 91; 199 -> 166
          200 -> 56; 201 -> 45; 202 -> 175; 203 -> 226; 204 -> 123; 205 -> 1; 206 -> 117; 207 -> 190
          208 -> 102; 209 -> 178; 210 -> 236; 211 -> 145; 212 -> 203; 213 -> 160; 214 -> 176; 215 -> 174
          216 -> 233; 217 -> 79; 218 -> 126; 219 -> 177; 220 -> 252; 221 -> 64; 222 -> 231; 223 -> 87
          224 -> 75; 225 -> 195; 226 -> 239; 227 -> 12; 228 -> 48; 229 -> 26; 230 -> 61; 231 -> 214
          232 -> 229; 233 -> 71; 234 -> 52; 235 -> 20; 236 -> 212; 237 -> 196; 238 -> 209; 239 -> 10
          240 -> 13; 241 -> 186; 242 -> 218; 243 -> 24; 244 -> 228; 245 -> 22; 246 -> 207; 247 -> 98
          248 -> 19; 249 -> 179; 250 -> 149; 251 -> 215; 252 -> 135; 253 -> 143; 254 -> 33
          else -> 213
        }
        val seed = seedKey xor methodKey
        // Subtraction wraps into 0 to 255: a seed low byte of 10 with a shift of 30 gives -20,
        // corrected to 236.
        var evenKey = (seed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // The odd key starts from bits 8 to 15 of the seed, so the two keys come from different
        // bytes.
        var oddKey = ((seed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        for (i in chars.indices) {
          // Even and odd positions each use their own running key, so the two alternating streams
          // decode independently.
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            // The key is rotated right by 3 within a byte and mixed with the just-decoded char, so
            // each char depends on all earlier chars of its parity; for example, 1 rotates to 32
            // before the xor.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          }
          else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // Cached interned result; decoding the same string again would give the same chars, so the
        // cache only avoids repeated work.
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

}
