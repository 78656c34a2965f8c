/*
 * Tracks one guest's session from connect to disconnect and reports both ends to the
 * usage-statistics logger and to a join-link callback. connect() reads the session id, the
 * connection, its result and the callback from the backend services into fields. It then starts an
 * IO job that logs the connect event and notifies the callback. reportSessionDuration() reads
 * those same fields, so it must run after connect(): it measures elapsed time, picks a reason and
 * launches a job that logs and notifies the disconnect. Log messages come from a string pool
 * decoded lazily and cached in the companion.
 */
package com.intellij.cwm.guest.lifecycle

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.callback.ClientMonikers
import com.intellij.cwm.backend.callback.JoinLinkCallback
import com.intellij.cwm.backend.guest.GuestConnectionService
import com.intellij.cwm.backend.guest.link.CallbackJoinLinkData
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
import com.intellij.platform.split.connection.impl.ClientConnection
import com.intellij.platform.split.connection.impl.InterruptedConnectionStatus
import com.intellij.platform.split.connection.impl.direct.DirectConnection
import com.intellij.platform.split.connection.impl.transport.result.ConnectionResult
import com.jetbrains.codeWithMe.auth.AuthenticatedPeer
import com.jetbrains.codeWithMe.model.ReflectiveCalls
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.connection.BackendConnectionManager
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.reflect.InvocationTargetException

class GuestJoinLifecycleService(private val session: ClientProjectSession, private val scope: CoroutineScope) : LifetimedService() {
    /**
     * Holds the string pool tables and helpers, shared by every instance of the service.
     */
    companion object {
        // Masks used to unpack the string pool
        private val CHUNK_MASK = intArrayOf(41, 41, 25, 39, 102, 103, 77)

        /**
         * Indexed by the low byte of an entry's first char; the 256 values cover every index that
         * the "and 0xff" mask can produce.
         */
        private val SEED_TABLE = intArrayOf(
            1, 101, 147, 189, 202, 168, 135, 21, 155, 134, 173, 249, 83, 254, 162, 40,
            245, 191, 78, 59, 73, 213, 199, 226, 150, 126, 181, 85, 144, 172, 92, 81,
            50, 86, 111, 115, 71, 174, 255, 132, 107, 108, 54, 30, 137, 19, 133, 253,
            41, 42, 96, 57, 227, 26, 251, 14, 194, 234, 215, 188, 170, 149, 145, 252,
            20, 0, 36, 28, 10, 6, 136, 237, 97, 77, 209, 200, 100, 91, 241, 103,
            55, 143, 182, 204, 214, 52, 175, 23, 125, 190, 238, 31, 43, 167, 230, 140,
            219, 178, 198, 154, 82, 130, 24, 25, 127, 17, 123, 177, 211, 201, 165, 224,
            156, 239, 128, 196, 69, 65, 29, 186, 161, 102, 187, 70, 15, 166, 229, 75,
            58, 233, 88, 99, 109, 62, 231, 105, 205, 193, 250, 159, 93, 2, 79, 46,
            98, 232, 179, 212, 56, 34, 171, 169, 248, 118, 244, 16, 160, 63, 242, 129,
            180, 120, 207, 76, 94, 67, 124, 157, 112, 110, 218, 53, 158, 60, 183, 89,
            61, 114, 66, 152, 146, 223, 228, 68, 5, 122, 3, 12, 176, 235, 4, 80,
            44, 104, 33, 184, 206, 38, 48, 11, 113, 95, 131, 49, 22, 208, 18, 51,
            217, 151, 45, 7, 203, 39, 148, 9, 247, 87, 119, 35, 197, 13, 192, 141,
            243, 8, 240, 117, 163, 37, 210, 142, 47, 220, 164, 185, 138, 72, 84, 90,
            222, 74, 221, 225, 236, 246, 27, 153, 195, 64, 139, 216, 32, 106, 116, 121
        )

        /**
         * encryptedStrings holds the unmasked entries filled by init; decodedStrings is a parallel
         * cache of the same size (17), so any index decodeString derives must fall in 0..16.
         */
        private val encryptedStrings: Array<String?>
        private val decodedStrings: Array<String?>

        /**
         * Reads length-prefixed chunks: the first chunk length is preset, and after each chunk the
         * next char gives the length of the following one. When a blob runs out, the loop switches
         * once to a second blob with its own starting length and key; running out again ends the
         * loop. Each chunk fills the next slot, so the chunks must number at most 17.
         */
        init {
            val strings = arrayOfNulls<String>(17)
            var count = 0
            var blob = ""
            var chunkLength = '\u000e'.code
            var key = 92
            var position = 0
            var secondBlob = false
            while (true) {
                strings[count++] = unmask(blob.substring(position, position + chunkLength), key)
                position += chunkLength
                if (position < blob.length) {
                    chunkLength = blob[position].code
                    position++
                    continue
                }
                if (secondBlob) {
                    break
                }
                secondBlob = true
                blob = ""
                chunkLength = 'G'.code
                key = 33
                position = 0
            }
            encryptedStrings = strings
            decodedStrings = arrayOfNulls(17)
        }

        private val LOG = Logger.getInstance(GuestJoinLifecycleService::class.java)

        /**
         * XORs each char with key xor CHUNK_MASK[index % 7], cycling through the seven masks; with
         * key 92, index 8 uses 92 xor 41 = 117. The do-while runs its body before checking, so
         * chunk must be non-empty.
         */
        private fun unmask(chunk: String, key: Int): String {
            val chars = chunk.toCharArray()
            var index = 0
            do {
                chars[index] = (chars[index].code xor (key xor CHUNK_MASK[index % 7])).toChar()
                index++
            } while (index < chars.size)
            return String(chars).intern()
        }

        // Decodes an entry of the string pool on first use and caches it
        private fun decodeString(selector: Int, seedMix: Int, key: Int): String {
            // The selector, the key and a fixed constant are XORed and cut to 16 bits; each caller
            // passes a combination meant to land on one slot of the 17-entry pool.
            val index = (selector xor key xor 0x4683) and 0xffff
            if (decodedStrings[index] == null) {
                val chars = encryptedStrings[index]!!.toCharArray()
                // The seed depends on the stored entry's own first char, so each entry gets its
                // own offset.
                val seed = SEED_TABLE[chars[0].code and 0xff]
                val mixed = seedMix xor key
                // Both masks start from a byte of seedMix xor key minus the seed and wrap into
                // 0..255. For example, a low byte of 10 with seed 20 gives -10, which becomes 246.
                var evenMask = (mixed and 0xff) - seed
                if (evenMask < 0) {
                    evenMask += 256
                }
                var oddMask = ((mixed and 0xffff) ushr 8) - seed
                if (oddMask < 0) {
                    oddMask += 256
                }
                // Even and odd positions use separate running masks. After each char, its mask is
                // rotated right by 3 within 8 bits and XORed with the decoded char, so each output
                // depends on every earlier char of the same parity. For example, mask 0x01 rotates
                // to 0x20.
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenMask).toChar()
                        evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddMask).toChar()
                        oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Later calls with the same index skip decoding and return this cached, interned
                // string.
                decodedStrings[index] = String(chars).intern()
            }
            return decodedStrings[index]!!
        }

        /**
         * Sends the enum constant's name as the transport label to the callback.
         */
        private fun toCallbackTransport(transportType: TransportType): String {
            return transportType.name
        }
    }

    /**
     * Fixed when the service is constructed and later subtracted from a value fetched the same way
     * to give a duration in milliseconds. InvocationTargetException is unwrapped so callers see
     * the exception the invoked method threw.
     */
    private var startTimeMillis: Long = run {
        val args = ReflectiveCalls.arguments()
        val method = ReflectiveCalls.method(-1547560561366639057L, 40871594552140L)
        try {
            method.invoke(null, *args) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
    }

    /**
     * These stay null until connect() fills them; later methods read them. setConnectionInfo can
     * replace connectionInfo at any time.
     */
    private var connectionInfo: ConnectionResult? = null
    private var connection: ClientConnection? = null
    private var sessionId: String? = null
    private var sessionLinkState: JoinLinkCallback? = null

    /**
     * Must run before reportSessionDuration, because that method dereferences connection with !!.
     */
    fun connect() {
        val connectionManager = GuestConnectionService.getInstance(session.project).connectionManager()
        val connector = (connectionManager as BackendConnectionManager).clients().connectorFor(session.clientId)
        val joinLinkManager = BackendJoinLinkManager.getInstance(session.project)

        sessionId = joinLinkManager.currentSessionId
        connection = connector.session().connection()
        connectionInfo = connection?.connectionResult()
        // Non-null only when the join link data is a CallbackJoinLinkData that carries a callback.
        sessionLinkState = (joinLinkManager.joinLinkData as? CallbackJoinLinkData)?.callbackHolder()?.callback()

        // A missing callback is logged as an error, except when running from sources or in an
        // integration test. Execution continues; the notify methods later return early.
        if (sessionLinkState == null) {
            if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
                LOG.error(decodeString(-998098050 - -5569, 998098050 + 3329, 41329472182206L.toInt()))
            }
        }

        // logGuestConnected runs before onClientConnected on the same IO job; both catch their own
        // exceptions, so a failure in the first does not stop the second.
        scope.launch(Dispatchers.IO) {
            logGuestConnected()

            onClientConnected(connectionManager)
        }
    }

    fun reportSessionDuration() {
        val key = 6394719797636L

        val connectionManager = GuestConnectionService.getInstance(session.project).connectionManager()
        // The !! throws if connect() has not run. An interrupted status selects the reconnect
        // reason; any other status selects the other reason.
        val isReconnecting = connection!!.status().value is InterruptedConnectionStatus
        val reason = if (isReconnecting) {
            decodeString(-486531840 - -(-22012).toChar().code, 486531840 - (-8011).toChar().code, key.toInt())
        } else {
            decodeString(-486531840 - -(-22013).toChar().code, -486531840 - -(-20970).toChar().code, key.toInt())
        }

        val args = ReflectiveCalls.arguments()
        val method = ReflectiveCalls.method(-9201464118747777817L, key)
        val now = try {
            method.invoke(null, *args) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        // For example, a start of 1000 and a now of 61000 give 60000 ms, which the statistics log
        // records as 1 minute.
        val duration = now - startTimeMillis
        // Guest count, follow-me user and session id are all captured here, before the background
        // job, so the job reports the state at disconnect time.
        val currentGuests = session.project.service<GuestCounter>().currentGuests()
        val followSession = FollowMeManager.getInstance(session.project).getUser(session.clientId)
        // Without a session id, the error is logged and the method returns before launching, so
        // neither the log nor the callback sees the disconnect.
        val sessionId = sessionId ?: run {
            LOG.error(decodeString(-486531840 - -(-22014).toChar().code, 486531840 - (-11768).toChar().code, key.toInt()))
            return
        }
        scope.launchChildBackground {
            logGuestDisconnectedFor(duration, currentGuests, followSession, sessionId)

            onClientDisconnected(connectionManager as BackendConnectionManager, duration, reason)
        }
    }

    /**
     * Looks up the connection again from connectionManager instead of using the fields, and
     * returns after logging an error when the connection has no result.
     */
    private suspend fun onClientConnected(connectionManager: BackendConnectionManager) {
        val key = 130857020640007L
        try {
            val connector = connectionManager.clients().connectorFor(session.clientId)
            val connection = connector.session().connection()
            val connectionInfo = connection.connectionResult()
            if (connectionInfo == null) {
                LOG.error(decodeString(-2042988090 - -(-27705).toChar().code, 2042988090 - (-3917).toChar().code, key.toInt()))
                return
            }

            // Only a DirectConnection whose endpoint is an AuthenticatedPeer yields a moniker and
            // a user subject; other transports pass null for both.
            val tcpConnection = (connection as? DirectConnection)?.channel()?.endpoint() as? AuthenticatedPeer
            val tcpHostAddressAndPort = tcpConnection?.let { ClientMonikers.monikerOf(it) }
            val clientId = tcpConnection?.userSubject()
            val clientWiredConnection = connectionManager.clientInfo(connectionInfo)
            notifyGuestConnected(
                connectionInfo.transportType(), clientWiredConnection.anonymizedInstallId(), tcpHostAddressAndPort, clientId
            )
        } catch (e: Throwable) {
            // Every Throwable is downgraded to a warning with its message appended, so a failure
            // never propagates into the launching scope.
            LOG.warn(decodeString(-2042988090 - -(-27704).toChar().code, 2042988090 - (-7186).toChar().code, key.toInt()) + e.message, e)
        }
    }

    /**
     * Unlike onClientConnected, reads the stored connectionInfo and connection fields from
     * connect() or setConnectionInfo. It bails out with an error when the result is null.
     */
    private suspend fun onClientDisconnected(
        connectionManager: BackendConnectionManager,
        clientConnectionDurationInMillis: Long,
        disconnectReason: String
    ) {
        val key = 127759809880184L
        try {
            val connectionInfo = connectionInfo
            if (connectionInfo == null) {
                LOG.error(decodeString(1712691690 + 19731, -1712691690 - 19970, key.toInt()))
                return
            }

            val tcpConnection = (connection as? DirectConnection)?.channel()?.endpoint() as? AuthenticatedPeer
            val tcpHostAddressAndPort = tcpConnection?.let { ClientMonikers.monikerOf(it) }
            val clientId = tcpConnection?.userSubject()
            val clientWiredConnection = connectionManager.clientInfo(connectionInfo)
            notifyGuestDisconnected(
                connectionInfo.transportType(), clientWiredConnection.anonymizedInstallId(), clientConnectionDurationInMillis, tcpHostAddressAndPort, disconnectReason, clientId
            )
        } catch (e: Throwable) {
            LOG.warn(decodeString(1712691690 + 19730, -1712691690 - 6889, key.toInt()) + e.message, e)
        }
    }

    /**
     * Returns the result stored by connect() or by setConnectionInfo, or null before either runs.
     */
    fun getConnectionInfo(): ConnectionResult? {
        return connectionInfo
    }

    fun setConnectionInfo(connectionInfo: ConnectionResult?) {
        this.connectionInfo = connectionInfo
    }

    private fun logGuestConnected() {
        val key = 108158094990777L
        try {
            // Counts the GUEST sessions open at the moment this job runs, not when connect() was
            // called.
            val guestCount = ClientSessionsManager.getProjectSessions(session.project, ClientKind.GUEST).size
            val clientPermission = CwmSharedPermissionManager.getInstance(session.project).getClientPermissionModel(session)
            val joinLinkManager = BackendJoinLinkManager.getInstance(session.project)
            // The !! on the session id and on connectionInfo below throws when either is missing;
            // the catch turns that into a warning.
            val sessionId = joinLinkManager.currentSessionId!!

            CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestConnected(
                sessionId, session.clientId, guestCount, clientPermission.toStatisticsData(), connectionInfo!!.transportType(), AppMode.isRemoteDevHost()
            )
        } catch (e: Throwable) {
            LOG.warn(decodeString(-2066449620 - -8202, -2066449620 - -31777, key.toInt()) + e.message, e)
        }
    }

    private fun logGuestDisconnectedFor(clientConnectionDurationInMillis: Long, currentGuests: Int, user: RdUserModel, sessionId: String) {
        val key = 119734870894573L
        try {
            // Integer division truncates: 119999 ms gives 1 minute, and anything under 60000 ms
            // gives 0.
            val clientConnectionDurationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
            CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger.onCwmGuestDisconnected(
                sessionId, ClientId(user.userId.clientIdValue), currentGuests, clientConnectionDurationInMinutes
            )
        } catch (e: Throwable) {
            LOG.warn(decodeString(-227406450 - -5077, 227406450 - 2251, key.toInt()) + e.message, e)
        }
    }

    private suspend fun notifyGuestConnected(
        transportType: TransportType,
        clientAnonymizedInstallId: String,
        connectedClientMoniker: String?,
        connectedUserSubject: String?
    ) {
        // Same guard as in connect(): without a callback it logs, except in source runs and
        // integration tests, and skips the notification.
        if (sessionLinkState == null) {
            if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
                LOG.error(decodeString(-736875540 - 12662, -736875540 + -(-32595).toChar().code, 11359451593979L.toInt()))
            }
            return
        }

        // The callback call is handed to withExponentialRetry with arguments 2.0 and 3. The field
        // is re-read with !! inside the block because it is a var.
        withExponentialRetry(2.0, 3) {
            sessionLinkState!!.onGuestConnected(
                toCallbackTransport(transportType), clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject
            )
        }
    }

    private suspend fun notifyGuestDisconnected(
        transportType: TransportType,
        clientAnonymizedInstallId: String,
        clientConnectionDurationInMillis: Long,
        disconnectedClientMoniker: String?,
        disconnectReason: String,
        disconnectedUserSubject: String?
    ) {
        // Same guard as notifyGuestConnected: with no callback, nothing is sent.
        if (sessionLinkState == null) {
            if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
                LOG.error(decodeString(1098104460 + 28699, 1098104460 + 28667, 123696156272683L.toInt()))
            }
            return
        }

        // The disconnect callback receives the duration in milliseconds, while the statistics log
        // receives whole minutes.
        withExponentialRetry(2.0, 3) {
            sessionLinkState!!.onGuestDisconnected(
                toCallbackTransport(transportType), clientConnectionDurationInMillis, disconnectReason, clientAnonymizedInstallId, disconnectedClientMoniker, disconnectedUserSubject
            )
        }
    }

}
