/*
 * Keeps the registry of session users and of who follows whom, as reactive maps that other code
 * can observe. registerUser builds a user model, its properties and a color bucket, and ties all
 * cleanup to the lifetime it is given. The init flow mirrors every entry of users into
 * connectableUsers, and registerUser links that entry's connected flag into the user's properties.
 * registerFollower stores one follow edge per follower and may redirect it one step further,
 * telling the subclass through onFollowingRetargeted.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
import com.intellij.openapi.project.Project
import com.jetbrains.codeWithMe.model.RdUserId
import com.jetbrains.codeWithMe.model.RdUserModel
import com.jetbrains.codeWithMe.model.RdUserProperties
import com.jetbrains.rd.util.lifetime.Lifetime
import com.jetbrains.rd.util.reactive.IViewableMap
import com.jetbrains.rd.util.reactive.OptProperty
import com.jetbrains.rd.util.reactive.Property
import com.jetbrains.rd.util.reactive.ViewableMap
import com.jetbrains.rd.util.reactive.flowInto
import com.jetbrains.rdserver.BackendUserSettings

/**
 * Subclasses supply the dispatch-thread check and the retarget hook; the constructor lifetime
 * bounds the users-to-connectableUsers flow.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {

    companion object {
        /**
         * Cycled by character position j % 7 within each segment and combined by xor with the seed
         * in unpackStrings.
         */
        private val STRING_MASKS = intArrayOf(43, 38, 52, 38, 97, 68, 104)

        /**
         * Has 256 entries, indexed by the low byte of an entry's first character; decode subtracts
         * the value from both starting keys, modulo 256.
         */
        private val DECODE_SHIFTS = intArrayOf(
            28, 54, 221, 91, 207, 227, 66, 26, 72, 40, 201, 104, 103, 212, 208, 41,
            18, 171, 31, 29, 152, 17, 92, 159, 139, 130, 96, 167, 247, 149, 11, 60,
            134, 237, 188, 196, 177, 10, 24, 117, 35, 166, 144, 236, 118, 85, 129, 39,
            126, 174, 184, 153, 37, 34, 181, 74, 93, 81, 218, 125, 57, 245, 192, 50,
            191, 240, 161, 147, 168, 44, 145, 43, 77, 251, 71, 110, 226, 114, 190, 249,
            246, 142, 48, 235, 46, 204, 163, 233, 243, 127, 59, 164, 38, 3, 86, 253,
            228, 128, 211, 101, 170, 53, 13, 136, 210, 113, 178, 7, 154, 68, 241, 84,
            95, 49, 27, 165, 197, 138, 252, 217, 63, 65, 209, 180, 172, 56, 100, 97,
            88, 239, 230, 198, 143, 199, 189, 78, 119, 185, 216, 30, 55, 224, 45, 238,
            194, 223, 67, 87, 36, 156, 186, 250, 58, 106, 229, 32, 109, 131, 5, 4,
            219, 98, 22, 69, 52, 151, 116, 155, 183, 115, 82, 225, 137, 254, 19, 173,
            135, 202, 6, 80, 203, 248, 99, 200, 124, 70, 141, 12, 90, 206, 75, 169,
            107, 51, 102, 132, 215, 175, 83, 64, 14, 79, 133, 105, 146, 33, 158, 73,
            244, 42, 76, 232, 182, 214, 108, 2, 193, 222, 112, 89, 9, 121, 61, 123,
            148, 179, 162, 15, 16, 20, 120, 25, 8, 23, 205, 213, 187, 195, 111, 176,
            157, 150, 0, 21, 160, 242, 122, 231, 255, 234, 1, 140, 94, 47, 62, 220
        )

        /**
         * The second unpackStrings call starts at the index the first one returns, so the two runs
         * fill consecutive slots of the 33-slot table.
         */
        private val encodedStrings: Array<String?> = arrayOfNulls<String>(33).also { table ->
            val next = unpackStrings("", 8, 62, table, 0)
            unpackStrings("", 13, 30, table, next)
        }

        /**
         * Uses the same slot numbering as encodedStrings; a slot stays null until decode first
         * fills it.
         */
        private val decodedStrings = arrayOfNulls<String>(33)

        private val LOG: Logger = logger<FollowMeManager>()

        /**
         * with(project) makes the project the receiver, so service<FollowMeManager>() resolves the
         * service registered for this abstract type in that project.
         */
        fun getInstance(project: Project): FollowMeManager {
            return with(project) {
                service<FollowMeManager>()
            }
        }

        // Splits a packed blob of length-prefixed segments into the table, unmasking each segment
        private fun unpackStrings(packed: String, firstLength: Int, seed: Int, table: Array<String?>, start: Int): Int {
            var next = start
            var length = firstLength
            var position = 0
            while (true) {
                val chars = packed.substring(position, position + length).toCharArray()
                for (j in chars.indices) {
                    chars[j] = (chars[j].code xor (seed xor STRING_MASKS[j % 7])).toChar()
                }
                table[next++] = String(chars).intern()
                position += length
                // The last segment has no trailing length character, so the loop stops once
                // position reaches the end.
                if (position >= packed.length) return next
                length = packed[position].code
                position++
            }
        }

        // Decodes a table entry on first use and caches the result
        private fun decode(index: Int, salt: Int, key: Int): String {
            // The slot is masked to 16 bits, but only results from 0 to 32 are valid, since both
            // tables have 33 entries.
            val slot = (index xor key xor 0x44cf) and 0xffff
            // The cache is looked up by slot alone, so salt and key only affect the first call for
            // a given slot.
            decodedStrings[slot]?.let { return it }
            val chars = encodedStrings[slot]!!.toCharArray()
            val shift = DECODE_SHIFTS[chars[0].code and 0xff]
            val mixed = salt xor key
            // The even-position key comes from the low byte of salt xor key, the odd one from the
            // second byte. Each has the shift subtracted and is wrapped into 0..255; for example,
            // 10 - 28 = -18, which becomes 238.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) {
                evenKey += 256
            }
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) {
                oddKey += 256
            }
            for (j in chars.indices) {
                if (j % 2 == 0) {
                    chars[j] = (chars[j].code xor evenKey).toChar()
                    // The key is rotated right by 3 within 8 bits (238 becomes 221), then xored
                    // with the character just produced. Each output therefore depends on all
                    // earlier characters at the same parity.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
                } else {
                    chars[j] = (chars[j].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
                }
            }
            return String(chars).intern().also { decodedStrings[slot] = it }
        }
    }

    private var nextId = 0

    /**
     * The maps are keyed by ClientId, while the properties below are keyed by RdUserId built from
     * the same value.
     */
    private val myUsers = ViewableMap<ClientId, RdUserModel>()
    val users: IViewableMap<ClientId, RdUserModel> get() = myUsers

    private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
    val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties

    /**
     * Maps each follower to the user it follows. Being a map, it lets a follower follow at most
     * one user.
     */
    private val myFollowers = ViewableMap<ClientId, ClientId>()
    val followers: IViewableMap<ClientId, ClientId> get() = myFollowers

    private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
    val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() {
        return myConnectableUsers
    }

    /**
     * Works on a snapshot, so the result does not change when users connect or disconnect
     * afterwards.
     */
    fun getConnectedUsers(): Map<ClientId, ConnectableUser> {
        return myConnectableUsers
            .toMap()
            .filterValues {
                val connected = it.connected.value
                connected
            }
    }

    val telephonyUsersCounter = OptProperty<Int>(0)

    init {
      // Adding to or removing from myUsers adds or removes a ConnectableUser here, created with
      // connected set to true.
      myUsers.flowInto(lifetime, myConnectableUsers) { user -> ConnectableUser(user, Property(true)) }
    }

    protected abstract fun assertIsDispatchThread()

    /**
     * Receives the new target, the follower, and the user originally requested; called after the
     * edge has been redirected.
     */
    protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

    protected fun initializeHostUser(lifetime: Lifetime) =
        registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)

    fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
        val key = 86316430033975L.toInt()
        assertIsDispatchThread()
        // Asserts only run when the JVM has them enabled; otherwise a duplicate registration
        // silently overwrites the existing entries.
        assert(!users.containsKey(clientId)) { decode(472301820, 472316092, key) + clientId }

        // The bucket is chosen against the buckets already taken and is held until the lifetime
        // ends, so concurrent users avoid it.
        val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
        occupiedColorBuckets.add(colorBucket)

        val rdUserId = RdUserId(clientId.value)

        val newUserProperties = RdUserProperties()

        // This view is set up before myUsers is written below, so it catches the ConnectableUser
        // created by the init flow. The link ends with that entry's lifetime.
        connectableUsers.view(lifetime) { connectableUserLifetime, event ->
            if (event.key.value != rdUserId.clientIdValue) return@view
            event.value.connected.flowInto(connectableUserLifetime, newUserProperties.connected)
        }
        myUserProperties[rdUserId] = newUserProperties

        lateinit var user: RdUserModel
        user = RdUserModel(rdUserId, userName, colorBucket)
        myUsers[clientId] = user
        LOG.debug { decode(472301821, 472295328, key) + userName + decode(472301822, 472294972, key) + clientId.value }

        // Cleanup also drops edges of users following this one rather than retargeting them.
        // Removing from myUsers removes the ConnectableUser through the init flow.
        lifetime.onTermination {
            val terminationKey = 95499379696824L.toInt()
            assertIsDispatchThread()
            assert(users.containsKey(clientId)) { decode(781852778, -781876229, terminationKey) + clientId.value }
            LOG.debug {
                decode(781852777, 781856258, terminationKey) + userName +
                    decode(781852776, -781876032, terminationKey) + clientId.value
            }
            occupiedColorBuckets.remove(colorBucket)
            myUsers.remove(clientId)
            myUserProperties.remove(rdUserId)
            myFollowers.remove(clientId)
            // Iterates a copy because entries are removed from the map during the loop.
            followers.toList().forEach {
                if (it.second == clientId) {
                    myFollowers.remove(it.first)
                }
            }
        }
    }

    fun getUser(clientId: ClientId): RdUserModel {
        val key = 108224766499146L.toInt()
        assertIsDispatchThread()
        // Throws IllegalStateException for an unregistered id.
        return users[clientId] ?: error(decode(180559245, 180584135, key) + clientId)
    }

    fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
        assertIsDispatchThread()
        return userProperties[rdUserId]
    }

    @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
    fun getUserProperties(clientId: ClientId): RdUserProperties {
        val key = 124924970916974L.toInt()
        assertIsDispatchThread()
        // Builds the RdUserId from clientId.value, the same way registerUser does, so the lookup
        // key matches.
        return userProperties[RdUserId(clientId.value)] ?: error(decode(1552128171, -1552153009, key) + clientId)
    }

    private val occupiedColorBuckets = mutableListOf<Int>()

    /**
     * If A asks to follow B and B follows C, A ends up following C and the hook gets (C, A, B's
     * model). If B already follows A, the edge stays A to B, which is full sync. Only one step is
     * resolved: if C follows D, A still ends on C.
     */
    fun registerFollower(who: ClientId, whom: ClientId) {
        val key = 14118681644624L.toInt()
        assertIsDispatchThread()
        assert(who != whom) { decode(1124158098, -1124158704, key) + who }

        // getUser throws before any edge is written if either id is unregistered.
        val whoUser = getUser(who)
        val whomUser = getUser(whom)
        LOG.info(
            decode(1124158097, -1124147030, key) + whoUser.name +
                decode(1124158096, 1124149893, key) + who +
                decode(1124158095, 1124158263, key) + whomUser.name +
                decode(1124158094, 1124165009, key) + whom
        )

        val followedByWhom = followers[whom]
        // Written before the checks so the plain case keeps the direct edge; the redirect case
        // overwrites it just below.
        myFollowers[who] = whom

        if (followedByWhom == null) return
        if (followedByWhom == who) return

        // Register follower of a follower
        myFollowers[who] = followedByWhom
        onFollowingRetargeted(followedByWhom, who, whomUser)
    }

    fun unregisterFollower(who: ClientId) {
        val key = 110745980475796L.toInt()
        assertIsDispatchThread()
        val whoUser = getUser(who)
        LOG.info(
            decode(248765768, -248751681, key) + whoUser.name +
                decode(248765775, 248752818, key) + who +
                decode(248765774, -248742912, key)
        )
        // A no-op on the map when the user follows no one, but getUser has already thrown for
        // unknown ids.
        myFollowers.remove(who)
    }

    fun isHostFollowingClient(whom: ClientId): Boolean {
        return isFollowing(ClientId.localId, whom)
    }

    fun isClientFollowingHost(who: ClientId): Boolean {
        return isFollowing(who, ClientId.localId)
    }

    /**
     * Checks the direct edge only; transitive following is not followed.
     */
    fun isFollowing(who: ClientId, whom: ClientId): Boolean {
        return followers[who] == whom
    }

    fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
        return isFollowing(user1, user2) && isFollowing(user2, user1)
    }

    fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
        return isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)
    }

    /**
     * Scans every edge in linear time; the order follows the map's iteration order.
     */
    fun getFollowers(whom: ClientId): List<ClientId> {
        return followers.entries.filter { it.value == whom }.map { it.key }.toList()
    }

    fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
        return getFollowers(whom).filterNot { it == ClientId.localId }
    }

}
