/*
 * Reports one guest client's connection and disconnection for a project session to a remote proxy
 * and to usage statistics. `startSession` captures the join session id, the endpoint's connection
 * status, its connection and the remote proxy, then on an IO coroutine notifies the proxy and logs
 * the connect event. `reportSessionEnd` reads those captured fields to build the disconnect
 * reason, duration and statistics, so it must run after `startSession`. Log messages are kept as
 * masked text in the companion and decoded lazily on first use.
 */
package com.intellij.cwm.backend.session

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.link.ClientIdentity
import com.intellij.cwm.backend.link.RemoteProxy
import com.intellij.cwm.backend.link.WireTransportType
import com.intellij.cwm.backend.server.join.LicenseJoinLinkData
import com.intellij.cwm.backend.server.locator.BackendHostLocator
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
import com.intellij.platform.split.connection.state.ConnectedState
import com.intellij.platform.split.connection.state.ConnectionStatus
import com.intellij.platform.split.connection.state.clients.ConnectedStatus
import com.intellij.platform.split.connection.state.core.channel.Connection
import com.intellij.platform.split.connection.TransportType
import com.jetbrains.codeWithMe.client.ClientInfo
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.ServerConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

internal class BackendSessionService(
  private val session: ClientProjectSession,
  private val scope: CoroutineScope,
) : LifetimedService() {

  /**
   * Holds the masked message table, its decode cache and the decoder, shared by every instance.
   */
  companion object {
    // Per-string offsets, chosen by the first encoded character.
    private val slotOffsets = intArrayOf(
      38, 200, 212, 56, 178, 92, 190, 3, 24, 181, 232, 117, 253, 198, 164, 70,
      145, 73, 106, 22, 131, 98, 120, 180, 72, 204, 224, 108, 116, 222, 54, 123,
      99, 170, 144, 33, 46, 194, 147, 191, 187, 16, 58, 176, 236, 119, 248, 226,
      129, 162, 84, 185, 6, 115, 1, 189, 91, 8, 229, 203, 188, 158, 17, 51,
      25, 49, 177, 29, 142, 193, 14, 250, 205, 174, 109, 90, 163, 172, 32, 225,
      201, 210, 76, 107, 137, 36, 85, 211, 124, 26, 44, 213, 150, 48, 47, 105,
      97, 239, 157, 2, 155, 77, 199, 240, 71, 111, 126, 103, 249, 39, 233, 31,
      243, 34, 136, 40, 149, 231, 152, 140, 67, 127, 89, 121, 223, 255, 61, 37,
      169, 154, 101, 160, 151, 95, 110, 192, 100, 252, 75, 173, 11, 219, 74, 168,
      0, 52, 113, 65, 15, 251, 64, 139, 183, 166, 245, 66, 112, 55, 4, 159,
      30, 246, 208, 195, 43, 57, 217, 41, 182, 104, 135, 143, 42, 7, 197, 128,
      138, 167, 218, 134, 63, 28, 161, 130, 234, 235, 35, 10, 114, 237, 83, 206,
      125, 148, 50, 60, 59, 69, 86, 122, 141, 179, 21, 216, 171, 82, 146, 9,
      88, 209, 78, 175, 132, 93, 215, 133, 247, 94, 202, 80, 196, 227, 165, 184,
      214, 79, 81, 13, 102, 45, 230, 53, 23, 12, 228, 87, 238, 96, 68, 19,
      220, 244, 153, 221, 156, 5, 254, 207, 241, 18, 62, 242, 20, 186, 27, 118,
    )

    /**
     * Built once at class initialisation; `decrypt` reads it by slot, and a slot must be non-null
     * when decoded.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    /**
     * Cache parallel to `encryptedStrings`, with the same 17 slots; a null entry means that slot
     * has not been decoded yet.
     */
    private val decryptedStrings = arrayOfNulls<String>(17)

    private val log = logger<BackendSessionService>()

    /**
     * Maps by constant name, so `valueOf` throws `IllegalArgumentException` if `WireTransportType`
     * has no constant with the same name.
     */
    private fun toWireType(type: TransportType): WireTransportType = WireTransportType.valueOf(type.name)

    /**
     * The second block starts at the index after the last string of the first block, and uses its
     * own first-chunk length and mask.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(17)
      val count = unpackInto(strings, 0, "", 14, 33)
      unpackInto(strings, count, "", 71, 124)
      return strings
    }

    // Splits a block of length-prefixed chunks into strings, removing the per-character mask.
    private fun unpackInto(strings: Array<String?>, firstIndex: Int, data: String, firstLength: Int, mask: Int): Int {
      // Each character is XORed with `mask xor chunkKeys[i % 7]`, and `i` restarts at zero for
      // every chunk; for example, with mask 33 the character at `i = 8` uses `chunkKeys[1] = 60`,
      // so it is XORed with 33 xor 60 = 29.
      val chunkKeys = intArrayOf(116, 60, 29, 57, 26, 101, 7)
      var index = firstIndex
      var length = firstLength
      var start = 0
      while (true) {
        // Precondition: `start + length` must not pass `data.length`, or `substring` throws.
        val chars = data.substring(start, start + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (mask xor chunkKeys[i % 7])).toChar()
        }
        // Interned so that equal decoded strings share one instance.
        strings[index++] = String(chars).intern()
        start += length
        // Returns the next free index, which `unpackStrings` passes on as the second block's first
        // index.
        if (start >= data.length) {
          return index
        }
        // The character right after each chunk is not data; its code is the next chunk's length.
        length = data[start].code
        start++
      }
    }

    // Decodes a stored string on first use and caches the result.
    private fun decrypt(index: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept, and the result must fall in 0..16 to index both arrays.
      val slot = (index xor key xor 0xffffc517.toInt()) and 0xffff
      val cached = decryptedStrings[slot]
      if (cached != null) {
        return cached
      }
      val chars = encryptedStrings[slot]!!.toCharArray()
      // The low byte of the first stored character picks the starting offset from `slotOffsets`.
      val offset = slotOffsets[chars[0].code and 0xff]
      val mixed = seed xor key
      // The even-position key is the low byte of `seed xor key` minus the offset, wrapped into
      // 0..255; for example, a low byte of 10 and an offset of 38 gives 10 − 38 = −28, and adding
      // 256 gives 228.
      var evenKey = (mixed and 0xff) - offset
      if (evenKey < 0) {
        evenKey += 256
      }
      // The odd-position key comes the same way from the second byte of `seed xor key`.
      var oddKey = ((mixed and 0xffff) ushr 8) - offset
      if (oddKey < 0) {
        oddKey += 256
      }
      // Even and odd positions use separate running keys. After each character, its key is rotated
      // right by 3 within 8 bits and XORed with the decoded character, so the output depends on
      // all earlier characters of the same parity and must be produced left to right; for example,
      // key 1 rotates to 32.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      // Stored in the cache, so later calls with the same slot return this instance without
      // decoding again.
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }
  }

  /**
   * The fields below are set by `startSession` and read later by the disconnect path and the
   * handlers.
   */
  private var currentSessionId: String? = null
  private var connectionStatus: ConnectionStatus? = null
  var connection: Connection? = null
  private var remoteProxy: RemoteProxy? = null

  /**
   * Starts at construction time and is reset when the background connect job begins;
   * `reportSessionEnd` measures the connection duration from this value.
   */
  private var connectStart = System.currentTimeMillis()

  fun startSession() {
    // The Long is cut to its low 32 bits and passed as the `key` argument to every `decrypt` call
    // in this method.
    val stringKey = 88777358586586L.toInt()
    val backendHost = BackendHostLocator.getInstance(session.project).getHost()
    // Assumes the host is a `ServerConnectionManager`; any other host type throws
    // `ClassCastException`.
    val connectionRecord = (backendHost as ServerConnectionManager).getRegistry().getRecord(session.clientId)
    val joinLinkManager = BackendJoinLinkManager.getInstance(session.project)

    currentSessionId = joinLinkManager.currentSessionId
    connectionStatus = connectionRecord.getEndpoint().status
    connection = connectionStatus?.connection

    // Non-null only when the join link data is `LicenseJoinLinkData` with a link session;
    // otherwise both notify methods return without sending anything.
    remoteProxy = (joinLinkManager.joinLinkData as? LicenseJoinLinkData)?.linkSession?.remoteProxy

    // A missing proxy is logged as an error only outside source runs and integration tests; the
    // session still continues.
    if (remoteProxy == null && !PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
      log.error(decrypt(-384567345, -384582587, stringKey))
    }

    // Runs off the calling thread on the IO dispatcher. The proxy notification runs before the
    // statistics log, and each of them catches its own failures.
    scope.launch(Dispatchers.IO) {
      connectStart = System.currentTimeMillis()
      handleClientConnected(backendHost as ServerConnectionManager)
      logGuestConnected()
    }
  }

  /**
   * Requires an earlier `startSession`; otherwise `connectionStatus!!` throws
   * `NullPointerException`.
   */
  fun reportSessionEnd() {
    val stringKey = 26895321217689L.toInt()
    val backendHost = BackendHostLocator.getInstance(session.project).getHost()

    // The reason is chosen by whether the endpoint is still in `ConnectedState` at the moment this
    // method runs.
    val reason = if (connectionStatus!!.state.value is ConnectedState) decrypt(-235995251, -236010704, stringKey)
    else decrypt(-235995254, 236020414, stringKey)

    val now = System.currentTimeMillis()
    // For example, with `connectStart` at 1000 and `now` at 181000, the duration is 180000 ms.
    val connectionDurationMs = now - connectStart

    // The guest count and user are read before the coroutine launches, so they reflect the state
    // at call time.
    val guestCount = session.project.service<VersionedClientsHelper>().getClientCountBasedOnVersion()
    val user = FollowMeManager.getInstance(session.project).getUser(session.clientId)

    val sessionId = currentSessionId
    // Without a session id, only an error is logged; no proxy notification or statistics event is
    // sent.
    if (sessionId != null) {
      scope.launchChildBackground {
        handleClientDisconnected(backendHost as ServerConnectionManager, connectionDurationMs, reason)
        logGuestDisconnected(connectionDurationMs, guestCount, user, sessionId)
      }
    }
    else {
      log.error(decrypt(-235995253, 236010207, stringKey))
    }
  }

  /**
   * Looks up the status again from the registry instead of using the captured fields, then
   * forwards the transport type and client identity to the proxy.
   */
  private suspend fun handleClientConnected(connectionManager: ServerConnectionManager) {
    val stringKey = 48136648445858L.toInt()
    try {
      val connectionRecord = connectionManager.getRegistry().getRecord(session.clientId)
      val currentStatus = connectionRecord.getEndpoint().status
      val currentConnection = currentStatus.connection
      if (currentConnection == null) {
        log.error(decrypt(1344998076, 1345005127, stringKey))
        return
      }
      // Client info is present only when the status is a `ConnectedStatus` whose details give a
      // `ClientInfo`; otherwise the moniker and subject are passed as null.
      val clientInfo = (currentStatus as? ConnectedStatus)?.details?.getClientInfo() as? ClientInfo
      val clientMoniker = clientInfo?.let { ClientIdentity.installIdOf(it) }
      val clientUserSubject = clientInfo?.subject
      val connectionDescription = connectionManager.describe(currentConnection)

      notifyGuestConnected(
        currentConnection.transportType,
        connectionDescription.installId,
        clientMoniker,
        clientUserSubject
      )
    }
    catch (t: Throwable) {
      // Any failure is logged as a warning with its message appended and is not rethrown.
      log.warn(decrypt(1344998079, 1345026538, stringKey) + t.message, t)
    }
  }

  private suspend fun handleClientDisconnected(
    connectionManager: ServerConnectionManager,
    clientConnectionDurationInMillis: Long,
    disconnectReason: String?,
  ) {
    val stringKey = 33606461540598L.toInt()
    try {
      // Uses the connection and status captured in `startSession`, not a new registry lookup.
      val currentConnection = connection
      if (currentConnection == null) {
        log.error(decrypt(1657540071, 1657538796, stringKey))
        return
      }
      val clientInfo = (connectionStatus as? ConnectedStatus)?.details?.getClientInfo() as? ClientInfo
      val clientMoniker = clientInfo?.let { ClientIdentity.installIdOf(it) }
      val clientUserSubject = clientInfo?.subject

      val connectionDescription = connectionManager.describe(currentConnection)

      notifyGuestDisconnected(
        currentConnection.transportType,
        connectionDescription.installId,
        clientConnectionDurationInMillis,
        clientMoniker,
        disconnectReason,
        clientUserSubject
      )
    }
    catch (t: Throwable) {
      log.warn(decrypt(1657540070, 1657542230, stringKey) + t.message, t)
    }
  }

  private suspend fun notifyGuestConnected(
    transportType: TransportType,
    clientAnonymizedInstallId: String?,
    connectedClientMoniker: String?,
    connectedUserSubject: String?,
  ) {
    val stringKey = 43964976809478L.toInt()
    // Same guard as in `startSession`: with no proxy, the event is dropped and an error is logged
    // only outside source runs and integration tests.
    if (remoteProxy == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        log.error(decrypt(-1691581665, -1691559568, stringKey))
      }
      return
    }
    withExponentialRetry(2.0, 3) {
      // `remoteProxy` is assigned only in `startSession`, which happens before this call, so the
      // `!!` holds whenever the null check above has passed.
      remoteProxy!!.notifyGuestConnected(
        toWireType(transportType),
        clientAnonymizedInstallId,
        connectedClientMoniker,
        connectedUserSubject
      )
    }
  }

  private suspend fun notifyGuestDisconnected(
    transportType: TransportType,
    clientAnonymizedInstallId: String?,
    clientConnectionDurationInMillis: Long,
    disconnectedClientMoniker: String?,
    disconnectReason: String?,
    disconnectedUserSubject: String?,
  ) {
    val stringKey = 703767303430L.toInt()
    if (remoteProxy == null) {
      if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
        log.error(decrypt(607326238, 607344862, stringKey))
      }
      return
    }
    withExponentialRetry(2.0, 3) {
      remoteProxy!!.notifyGuestDisconnected(
        toWireType(transportType),
        clientConnectionDurationInMillis,
        disconnectReason,
        clientAnonymizedInstallId,
        disconnectedClientMoniker,
        disconnectedUserSubject
      )
    }
  }

  /**
   * Counts the project's current guest sessions at call time. `currentSessionId!!` and
   * `connection!!` throw when these are absent, and the catch below turns that into a warning.
   */
  private fun logGuestConnected() {
    val stringKey = 57758827242200L.toInt()
    try {
      val guestCount = ClientSessionsManager.getProjectSessions(session.project, ClientKind.GUEST).size
      val clientPermissionModel = CwmSharedPermissionManager.getInstance(session.project).getClientPermissionModel(session)
      val joinSessionId = BackendJoinLinkManager.getInstance(session.project).currentSessionId!!

      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
        joinSessionId,
        session.clientId,
        guestCount,
        clientPermissionModel.toStatisticsData(),
        connection!!.transportType,
        AppMode.isRemoteDevHost()
      )
    }
    catch (t: Throwable) {
      log.warn(decrypt(-107042877, -107047993, stringKey) + t.message, t)
    }
  }

  private fun logGuestDisconnected(
    clientConnectionDurationInMillis: Long,
    currentGuests: Int,
    user: RdUserModel,
    sessionId: String,
  ) {
    val stringKey = 47005434361643L.toInt()
    try {
      // Integer division rounds down; for example, 179999 ms gives 2 minutes.
      val durationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
      CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
        sessionId,
        user.userId.clientIdValue.let(::ClientId),
        currentGuests,
        durationInMinutes
      )
    }
    catch (t: Throwable) {
      // A failure to log statistics is only warned about, so the proxy notification made before it
      // is kept.
      log.warn(decrypt(-1312263631, 1312282394, stringKey) + t.message, t)
    }
  }
}
