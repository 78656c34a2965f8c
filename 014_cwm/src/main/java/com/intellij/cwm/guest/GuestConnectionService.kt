/*
 * Reports the connect and disconnect of one guest client's project session, to a join-link
 * reporter and to lifecycle usage statistics. start() fills the shared fields (session id,
 * transport session, transport, reporter) and then, on the IO dispatcher, logs the connected
 * statistic and sends a connected report with retry. reportDisconnect() reads those fields and
 * computes the end reason, session duration, guest count and user on the caller's thread, then
 * logs the disconnected statistic and sends a disconnected report in a background child coroutine.
 * start() must run before reportDisconnect(), which dereferences transportSession with !!. Every
 * log message is an entry of an encrypted string table, decoded and cached by the companion's
 * decrypt().
 */
package com.intellij.cwm.guest

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.backend.connection.ConnectionManagerHolder
import com.intellij.cwm.backend.connection.join.ReportingJoinLinkData
import com.intellij.cwm.backend.reporting.ClientMonikers
import com.intellij.cwm.backend.reporting.ConnectionReporter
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
import com.intellij.platform.split.connection.A.G
import com.intellij.platform.split.connection.A.R.D
import com.intellij.platform.split.connection.A.R.j
import com.intellij.platform.split.connection.A.c.A.U
import com.intellij.platform.split.connection.A.h
import com.intellij.platform.split.connection.TransportType
import com.jetbrains.codeWithMe.c.t
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.y
import com.jetbrains.rd.platform.codeWithMe.statistics.CodeWithMeLifecycleUsagesCollector.CodeWithMeLifecycleLogger
import com.jetbrains.rd.platform.util.idea.LifetimedService
import com.jetbrains.rdserver.A.q
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.lang.reflect.InvocationTargetException

/**
 * One instance serves a single guest ClientProjectSession, and scope is the coroutine scope that
 * start() launches into.
 */
internal class GuestConnectionService(
    private val clientSession: ClientProjectSession,
    private val scope: CoroutineScope,
) : LifetimedService() {
    /**
     * Set by start() from the transport session, and replaceable through setTransport();
     * handleDisconnect and reportGuestConnected read this field, while handleConnect queries a
     * fresh value.
     */
    private var transport: U? = null
    /**
     * Captured once in start(); reportDisconnect and handleDisconnect use this snapshot and do not
     * look it up again.
     */
    private var transportSession: h? = null

    fun getTransport() = transport
    /**
     * Replacing the transport after start() changes what handleDisconnect reports, but not the
     * report that handleConnect already sent.
     */
    fun setTransport(value: U?) { transport = value }
    /**
     * Copied from the join link manager in start(); if it is still null at disconnect,
     * reportDisconnect logs an error and reports nothing.
     */
    private var sessionId: String? = null
    /**
     * Null when the join link data is not ReportingJoinLinkData or has no reporting session; both
     * retry methods then skip the backend report.
     */
    private var backendModel: ConnectionReporter? = null

    // Timestamp obtained through a reflective method lookup.
    private var connectedAt: Long = try {
        // Runs at construction rather than in start(), and becomes the base for the session
        // duration in reportDisconnect; an exception thrown by the invoked method is unwrapped and
        // rethrown as is.
        y.d(2323176779875152071L, 107792901677494L).invoke(null, *y.d()) as Long
    } catch (e: InvocationTargetException) {
        throw e.targetException
    }


    /**
     * The fields are assigned synchronously before the launch, so the coroutine sees them; inside
     * it, the statistic is logged first and the backend connect report is sent second.
     */
    fun start() {
        val connectionManager = ConnectionManagerHolder.getInstance(clientSession.project).getConnectionManager()
        // This cast also smart-casts connectionManager for the rest of the method, which lets it
        // be passed to handleConnect; a manager of another type throws here, before anything is
        // launched.
        val clientConnection = (connectionManager as q).A().A(clientSession.clientId)
        val jlm = BackendJoinLinkManager.getInstance(clientSession.project)
        sessionId = jlm.currentSessionId
        transportSession = clientConnection.A().A()
        // Stays null when no transport session was found.
        transport = transportSession?.A()
        backendModel = (jlm.joinLinkData as? ReportingJoinLinkData)?.getReportingSession()?.getReporter()
        if (backendModel == null) {
            // A missing reporter is logged as an error only outside source runs and integration
            // tests, and start() continues either way.
            if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
                LOG.error(decrypt(196473930 - (-7089).toChar().code, -196473930 - -(-26617).toChar().code, 91065995138709L.toInt()))
            }
        }

        scope.launch(Dispatchers.IO) {
            // reportGuestConnected catches every Throwable, so a failure in the statistic never
            // prevents the backend report below.
            reportGuestConnected()
            handleConnect(connectionManager)
        }
    }



    /**
     * Requires a prior start(), because transportSession!! throws otherwise. Everything except the
     * reporting calls is computed at call time, so duration and guest count reflect the moment of
     * disconnect.
     */
    fun reportDisconnect() {
        val connectionManager = ConnectionManagerHolder.getInstance(clientSession.project).getConnectionManager()
        // The end reason depends only on whether the transport session's current value is a G; the
        // two reasons are different entries of the encrypted table.
        val endReason = if (transportSession!!.A().value is G) {
            decrypt(-386394360 - -9935, 386394360 + 2265, 61963879556280L.toInt())
        } else {
            decrypt(-386394360 - -9928, -386394360 - 4512, 61963879556280L.toInt())
        }
        // Timestamp obtained through a reflective method lookup.
        val now = try {
            // The same reflective lookup as connectedAt, read again now to get the end of the
            // session.
            y.d(-6542658601675229751L, 61963879556280L).invoke(null, *y.d()) as Long
        } catch (e: InvocationTargetException) {
            throw e.targetException
        }
        // For example, connectedAt 1,000 and now 181,000 give 180,000 ms, which
        // reportGuestDisconnected turns into 3 minutes.
        val sessionDurationMs = now - connectedAt
        val currentGuests = clientSession.project.service<GuestCountService>().getCurrentGuestCount()
        val userModel = FollowMeManager.getInstance(clientSession.project).getUser(clientSession.clientId)


        // The nullable var is copied into a local so that the null check can smart-cast it.
        val sessionIdValue = sessionId
        if (sessionIdValue == null) {
            LOG.error(decrypt(-386394360 - -9929, 386394360 - 20549, 61963879556280L.toInt()))
        } else {
            // The disconnected statistic is logged before the backend report, and each step
            // catches its own failures.
            scope.launchChildBackground {
                    reportGuestDisconnected(sessionDurationMs, currentGuests, userModel, sessionIdValue)
                    // A cast is needed here because, unlike in start(), this local was never cast
                    // before.
                    handleDisconnect(connectionManager as q, sessionDurationMs, endReason)
            }
        }
    }

    /**
     * Looks up the transport session and transport again through the connection manager instead of
     * using the fields. Any Throwable, including the failure of a cast, ends up as a warning, and
     * no connect report is sent.
     */
    private suspend fun handleConnect(connectionManager: q) {
        try {
            val transportSession = connectionManager.A().A(clientSession.clientId).A().A()
            val transport = transportSession.A()
            // Without a transport there is no transport type or install id, so the method logs an
            // error and sends no report.
            if (transport == null) {
                LOG.error(decrypt(1137163320 + (-25649).toChar().code, -1137163320 - 28607, 55966581637474L.toInt()))
                return
            }
            // Each failed as? yields null, which leaves the moniker and subject null; the hard
            // cast to j throws into the catch below.
            val s: t? = (transportSession as? D)?.A()?.let { (it as j).c() } as? t
            val connectedCompatId: String? = s?.let { ClientMonikers.getMoniker(it) }
            val connectedUserSubject: String? = s?.Y()
            // The connection found for this transport supplies the anonymized install id through
            // m().
            val connection = connectionManager.A(transport)
            connectWithRetry(
                transportType = transport.A(),
                clientAnonymizedInstallId = connection.m(),
                connectedClientMoniker = connectedCompatId,
                connectedUserSubject = connectedUserSubject,
            )
        } catch (t: Throwable) {
            LOG.warn(decrypt(1137163320 + (-25652).toChar().code, 1137163320 + (-29928).toChar().code, 55966581637474L.toInt()) + t.message, t)
        }
    }
    /**
     * Only called from connectWithRetry after it has checked backendModel, which makes the !! hold
     * there; the transport type is reported as its toString().
     */
    private fun notifyConnected(type: TransportType, clientAnonymizedInstallId: String, connectedClientMoniker: String?, connectedUserSubject: String?) {
        backendModel!!.reportConnected(toReportedTransportType(type), clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
    }

    /**
     * Mirrors handleConnect, but reads the transport and transport session captured in the fields,
     * so the report describes the same connection even if the manager no longer has it.
     */
    private suspend fun handleDisconnect(connectionManager: q, clientConnectionDurationInMillis: Long, disconnectReason: String) {
        try {
            val transport = transport ?: run {
                // Returns from handleDisconnect itself, logging an error without sending any
                // report.
                LOG.error(decrypt(-499245630 - -(-25168).toChar().code, 499245630 - 32312, 24962849120792L.toInt()))
                return
            }

            val transportSession = transportSession
            val s: t? = (transportSession as? D)?.A()?.let { (it as j).c() } as? t
            val connectedCompatId: String? = s?.let { ClientMonikers.getMoniker(it) }
            val connectedUserSubject: String? = s?.Y()
            val connection = connectionManager.A(transport)

            // The arguments are in disconnectWithRetry's order, which differs from
            // notifyDisconnected's order; disconnectWithRetry rearranges them.
            disconnectWithRetry(
                transport.A(),
                connection.m(),
                clientConnectionDurationInMillis,
                connectedCompatId,
                disconnectReason,
                connectedUserSubject,
            )
        } catch (t: Throwable) {
            LOG.warn(decrypt(-499245630 - -(-25167).toChar().code, 499245630 - (-12407).toChar().code, 24962849120792L.toInt()) + t.message, t)
        }
    }

    private fun notifyDisconnected(
        type: TransportType,
        clientConnectionDurationInMillis: Long,
        disconnectReason: String,
        clientAnonymizedInstallId: String,
        disconnectedClientMoniker: String?,
        disconnectedUserSubject: String?,
    ) {
        // Reached only through disconnectWithRetry's null check, so backendModel!! holds.
        backendModel!!.reportDisconnected(toReportedTransportType(type), clientConnectionDurationInMillis, disconnectReason, clientAnonymizedInstallId, disconnectedClientMoniker, disconnectedUserSubject)
    }

    private fun reportGuestConnected() {
        try {
            // The count of guest sessions in the project at the moment this runs.
            val guestAmount = ClientSessionsManager.getProjectSessions(clientSession.project, ClientKind.GUEST).size
            val permissionModel = CwmSharedPermissionManager.getInstance(clientSession.project).getClientPermissionModel(clientSession)
            // A null current session id throws here and, like transport!! below, ends as a logged
            // warning with no statistic.
            val sessionId = BackendJoinLinkManager.getInstance(clientSession.project).currentSessionId!!
            val guestClientId = clientSession.clientId
            val permissions = permissionModel.toStatisticsData()
            val transport = transport!!
            CodeWithMeLifecycleLogger.onCwmGuestConnected(
                sessionId,
                guestClientId,

                guestAmount,
                permissions,
                transport.A(),
                AppMode.isRemoteDevHost())
        } catch (t: Throwable) {
            LOG.warn(decrypt(1571005020 + (-31285).toChar().code, 1571005020 + (-24556).toChar().code, 62387123892551L.toInt()) + t.message, t)
        }
    }

    private fun reportGuestDisconnected(
        clientConnectionDurationInMillis: Long,
        currentGuests: Int,
        user: RdUserModel,
        sessionId: String,
    ) {
        try {
            // Integer division truncates: 119,999 ms yields 1 minute, and anything under 60,000 ms
            // yields 0.
            val sessionDurationInMinutes = (clientConnectionDurationInMillis / 1000 / 60).toInt()
            // The client id is rebuilt from the user model's id value, not taken from
            // clientSession.
            CodeWithMeLifecycleLogger.onCwmGuestDisconnected(sessionId, ClientId(user.userId.clientIdValue), currentGuests, sessionDurationInMinutes)
        } catch (t: Throwable) {
            LOG.warn(decrypt(117176580 + (-28364).toChar().code, -117176580 + -(-26108).toChar().code, 13155367588697L.toInt()) + t.message, t)
        }
    }

    private suspend fun connectWithRetry(
        transportType: TransportType,
        clientAnonymizedInstallId: String,
        connectedClientMoniker: String?,
        connectedUserSubject: String?,
    ) {
        // Same guard as in start(): a missing reporter is logged as an error only outside source
        // runs and integration tests, and nothing is sent.
        if (backendModel == null) {
            if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
                LOG.error(decrypt(1089715980 + (-30849).toChar().code, 1089715980 + 19593, 49743221481449L.toInt()))
            }
            return
        }

        // Failures of notifyConnected go to withExponentialRetry, called with 2.0 and 3; anything
        // that escapes it is caught and logged by handleConnect.
        withExponentialRetry(2.0, 3) {
            notifyConnected(transportType, clientAnonymizedInstallId, connectedClientMoniker, connectedUserSubject)
        }
    }

    private suspend fun disconnectWithRetry(
        transportType: TransportType,
        clientAnonymizedInstallId: String,
        clientConnectionDurationInMillis: Long,
        disconnectedClientMoniker: String?,
        disconnectReason: String,
        disconnectedUserSubject: String?,
    ) {
        // Same reporter guard as connectWithRetry, for the disconnect path.
        if (backendModel == null) {
            if (!PluginManagerCore.isRunningFromSources() && !ApplicationManagerEx.isInIntegrationTest()) {
                LOG.error(decrypt(1988987250 - 21821, -1988987250 - -(-30729).toChar().code, 86082040540502L.toInt()))
            }
            return
        }

        withExponentialRetry(2.0, 3) {
            // Puts the arguments into the parameter order that notifyDisconnected expects;
            // escaping failures are caught by handleDisconnect.
            notifyDisconnected(transportType, clientConnectionDurationInMillis, disconnectReason, clientAnonymizedInstallId, disconnectedClientMoniker, disconnectedUserSubject)
        }
    }


    companion object {
        /**
         * Seven per-position keys, applied cyclically by k % 7 while init builds the table.
         */
        private val SEGMENT_KEYS = intArrayOf(122, 121, 86, 104, 26, 46, 105)

        /**
         * Indexed in decrypt by the first encrypted character masked to 0..255; it selects the
         * value subtracted from both starting keys.
         */
        private val KEY_OFFSETS = intArrayOf(
            100,
            45,
            12,
            88,
            163,
            243,
            55,
            196,
            208,
            234,
            228,
            8,
            254,
            74,
            244,
            142,
            227,
            153,
            125,
            180,
            139,
            62,
            171,
            127,
            199,
            237,
            189,
            118,
            206,
            15,
            214,
            232,
            241,
            66,
            16,
            1,
            75,
            151,
            133,
            120,
            194,
            146,
            122,
            150,
            187,
            0,
            41,
            78,
            128,
            216,
            65,
            205,
            182,
            20,
            190,
            231,
            249,
            134,
            126,
            24,
            99,
            77,
            162,
            161,
            33,
            239,
            116,
            217,
            60,
            170,
            138,
            253,
            71,
            224,
            58,
            245,
            203,
            39,
            149,
            82,
            195,
            183,
            174,
            181,
            200,
            123,
            25,
            95,
            246,
            193,
            37,
            188,
            129,
            86,
            112,
            76,
            97,
            38,
            154,
            168,
            85,
            159,
            192,
            202,
            94,
            166,
            167,
            155,
            235,
            7,
            4,
            117,
            223,
            198,
            137,
            130,
            83,
            144,
            185,
            115,
            59,
            28,
            108,
            43,
            252,
            49,
            222,
            172,
            81,
            46,
            110,
            242,
            10,
            111,
            175,
            135,
            145,
            191,
            27,
            36,
            56,
            114,
            121,
            233,
            98,
            236,
            184,
            229,
            21,
            22,
            104,
            80,
            87,
            140,
            31,
            47,
            63,
            213,
            90,
            113,
            119,
            158,
            34,
            136,
            26,
            238,
            70,
            2,
            102,
            64,
            57,
            53,
            212,
            93,
            251,
            91,
            5,
            103,
            48,
            197,
            250,
            61,
            67,
            143,
            44,
            40,
            177,
            164,
            148,
            23,
            141,
            19,
            201,
            131,
            72,
            30,
            226,
            210,
            3,
            156,
            173,
            219,
            209,
            186,
            215,
            107,
            255,
            68,
            220,
            89,
            230,
            169,
            165,
            17,
            13,
            84,
            73,
            9,
            101,
            147,
            124,
            248,
            92,
            225,
            157,
            218,
            178,
            96,
            54,
            14,
            32,
            179,
            6,
            105,
            207,
            106,
            240,
            50,
            52,
            176,
            221,
            69,
            79,
            132,
            204,
            29,
            160,
            211,
            247,
            109,
            42,
            11,
            51,
            35,
            152,
            18,
        )

        /**
         * Filled once by init, with 17 slots addressed by decrypt.
         */
        private val encryptedStrings: Array<String?>
        /**
         * Cache of decoded strings by slot; a slot stays null until its first decrypt.
         */
        private val decodedStrings = arrayOfNulls<String>(17)

        // Builds the encrypted string table from two packed blobs of length-prefixed segments.
        init {
            // Each blob is read as segments. The first segment's length is preset (14, then
            // 'G'.code), and each later length is the character just before the segment. For
            // example, with a length of 14 at the start, position goes from -1 to 0, substring(0,
            // 14) is decoded, position becomes 14, and if 14 is within the blob, the character at
            // 14 gives the next length and the next increment skips it.
            val strings = arrayOfNulls<String>(17)
            var count = 0
            var blob = ""
            var blobLength = blob.length
            var segmentLength = 14
            var position = -1
            var xorKey = 41
            while (true) {
                position++
                val chars = blob.substring(position, position + segmentLength).toCharArray()
                for (k in chars.indices) {
                    // Each character is XORed with the blob's key combined with the key for its
                    // position within the segment.
                    chars[k] = (chars[k].code xor (xorKey xor SEGMENT_KEYS[k % 7])).toChar()
                }
                strings[count++] = String(chars).intern()
                position += segmentLength
                if (position < blobLength) {
                    segmentLength = blob[position].code
                    continue
                }
                // The second blob uses key 52, so reaching its end stops the loop; the first
                // blob's end instead switches to the second blob.
                if (xorKey == 52) break
                blob = ""
                blobLength = blob.length
                segmentLength = 'G'.code
                position = -1
                xorKey = 52
            }
            encryptedStrings = strings
        }

        private val LOG = Logger.getInstance(GuestConnectionService::class.java)

        /**
         * The reported transport type is simply the enum's string form.
         */
        private fun toReportedTransportType(type: TransportType) = type.toString()

        // Decodes an entry of the encrypted string table and caches the result.
        private fun decrypt(index: Int, keyBits: Int, seed: Int): String {
            // Only the low 16 bits of index xor seed xor the constant are kept, and the result
            // must fall within the 17 slots, or the lookup throws.
            val slot = (index xor seed xor 0xffff996c.toInt()) and 0xffff
            // A cached slot is returned directly, so each entry is decoded at most once.
            decodedStrings[slot]?.let { return it }
            // An empty table slot throws here through !!.
            val chars = encryptedStrings[slot]!!.toCharArray()
            val offset = KEY_OFFSETS[chars[0].code and 0xff]
            val mixed = keyBits xor seed
            // The low byte of keyBits xor seed, minus the offset, wrapped into 0..255; for
            // example, 10 minus 100 is -90, and adding 256 gives 166.
            var evenKey = (mixed and 0xff) - offset
            if (evenKey < 0) {
                evenKey += 256
            }
            // The second byte of the mixed value gives the key for odd positions, wrapped the same
            // way.
            var oddKey = ((mixed and 0xffff) ushr 8) - offset
            if (oddKey < 0) {
                oddKey += 256
            }
            // Even and odd positions use separate rolling keys. After each character, its key is
            // rotated right by 3 within 8 bits and XORed with the decoded character, so characters
            // must be decoded in order. For example, key 166 rotates to 20 | 192 = 212 before the
            // XOR.
            for (k in chars.indices) {
                if (k % 2 == 0) {
                    chars[k] = (chars[k].code xor evenKey).toChar()
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[k].code) and 0xff
                } else {
                    chars[k] = (chars[k].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[k].code) and 0xff
                }
            }
            // The interned result is cached so that later calls with the same slot return it at
            // once.
            val result = String(chars).intern()
            decodedStrings[slot] = result
            return result
        }
    }


}
