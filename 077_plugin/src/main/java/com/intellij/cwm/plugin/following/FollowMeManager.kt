/*
 * Keeps the per-project registry of collaboration users and of who follows whom, as reactive maps
 * that other code can view. Registering a user picks a color bucket, creates its user model and
 * property record, and wires the connected flag from the derived connectable-user map into those
 * properties. Ending that user's lifetime undoes all of this and drops follow links to and from
 * the user. Following is one map from follower to target, so each user follows at most one other,
 * and a request to follow someone who already follows a third user is redirected to that third
 * user. Log and assertion texts come from an encoded table that the companion decodes on demand.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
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
 * Subclasses supply the thread check and the retargeting callback; every mutating method and both
 * property lookups call the thread check first, while the isFollowing family and getFollowers do
 * not.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {

    private val myUsers = ViewableMap<ClientId, RdUserModel>()
    private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
    private val myFollowers = ViewableMap<ClientId, ClientId>()
    private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()

    val users: IViewableMap<ClientId, RdUserModel> get() = myUsers
    val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() = myConnectableUsers
    /**
     * Returns a snapshot copy filtered by each connected flag's current value, so it does not
     * update when a flag or the map changes later.
     */
    val connectedUsers: Map<ClientId, ConnectableUser>
        get() = myConnectableUsers.toMap().filter { it.value.connected.value }

    val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties

    val followers: IViewableMap<ClientId, ClientId> get() = myFollowers

    val telephonyUsersCounter = OptProperty<Int>(0)

    init {
        // Every registered user becomes a connectable user, initially connected
        myUsers.flowInto(lifetime, myConnectableUsers) { user -> ConnectableUser(user, Property(true)) }
    }

    private var nextId = 0

    /**
     * Holds the buckets of currently registered users: each registration adds its bucket and its
     * lifetime termination removes one occurrence of it.
     */
    private val occupiedColorBuckets = mutableListOf<Int>()

    protected abstract fun assertIsDispatchThread()

    protected fun initializeHostUser(lifetime: Lifetime) {
        // The local client is registered under the host name; because registerUser asserts the id
        // is new, this may run only once while that lifetime is alive.
        registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
    }

    fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
        val seed = 118605345744250L.toInt()
        assertIsDispatchThread()
        // Kotlin evaluates the assert message lambda only when assertions are enabled and the
        // check fails, so the text is decoded only then.
        assert(!users.containsKey(clientId)) { decryptString(176158080 - 5961, -176158080 - 2158, seed) + clientId }
        val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)

        occupiedColorBuckets.add(colorBucket)

        val rdUserId = RdUserId(clientId.value)
        val rdUserProperties = RdUserProperties()

        // Mirror the connection state of the matching connectable user into the user's properties
        connectableUsers.view(lifetime) { l, user ->
            val userIdValue = user.key.value
            if (userIdValue == rdUserId.clientIdValue) {
                user.value.connected.flowInto(l, rdUserProperties.connected)
            }
        }
        // Properties are stored before the user entry so they already exist when the users map
        // reports the new user.
        myUserProperties[rdUserId] = rdUserProperties

        myUsers[clientId] = RdUserModel(rdUserId, userName, colorBucket)

        LOG.info(decryptString(176158080 - 5962, -176158080 + 3110, seed) + userName +
            decryptString(176158080 - 5963, -176158080 + 929, seed) + clientId.value)

        val localColorBucket = colorBucket
        // On termination the user, its properties and its own follow link are removed, and so is
        // every link whose target is this user; those followers are dropped, not retargeted.
        lifetime.onTermination {
            val terminationSeed = 55869264936364L.toInt()
            assertIsDispatchThread()
            assert(users.containsKey(clientId)) {
                decryptString(-330427470 + 62278, 330296400 + 49504, terminationSeed) + clientId.value
            }

            LOG.info(decryptString(-330427470 + 62281, -330296400 - 46622, terminationSeed) + userName +
                decryptString(-330427470 + 62280, 330296400 + 57518, terminationSeed) + clientId.value)
            occupiedColorBuckets.remove(localColorBucket)

            myUsers.remove(clientId)
            myUserProperties.remove(rdUserId)
            myFollowers.remove(clientId)
            // Iterates over a copied list because entries are removed from the same map inside the
            // loop.
            for ((k, v) in followers.toList()) {
                if (v == clientId) {
                    myFollowers.remove(k)
                }
            }
        }
    }

    /**
     * Throws IllegalStateException for an unregistered id instead of returning null, unlike the
     * RdUserId overload below.
     */
    fun getUser(clientId: ClientId): RdUserModel {
        val seed = 52470425544176L.toInt()
        assertIsDispatchThread()
        return users[clientId] ?: error(decryptString(1189984530 - 55905, -1189984530 + 51800, seed) + clientId)
    }

    fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
        assertIsDispatchThread()
        return userProperties[rdUserId]
    }

    /**
     * Builds an RdUserId from the client id's value and fails like getUser when no properties
     * exist.
     */
    @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
    fun getUserProperties(clientId: ClientId): RdUserProperties {
        val seed = 34099615306035L.toInt()
        assertIsDispatchThread()
        return userProperties[RdUserId(clientId.value)]
            ?: error(decryptString(-1869975690 + 15098, -1869975690 + 34342, seed) + clientId)
    }

    fun registerFollower(who: ClientId, whom: ClientId) {
        val seed = 46860108023591L.toInt()
        assertIsDispatchThread()
        assert(who != whom) { decryptString(-2014808040 + 1099, 2014808040 + 13780, seed) + who }

        val whoPartner = getUser(who)
        val whomPartner = getUser(whom)
        LOG.info(decryptString(-2014808040 + 1096, -2014808040 - 408, seed) + whoPartner.name +
            decryptString(-2014808040 + 1097, 2014808040 + 3222, seed) + who +
            decryptString(-2014808040 + 1126, 2014808040 + 20169, seed) + whomPartner.name +
            decryptString(-2014808040 + 1127, -2014808040 - 15158, seed) + whom)

        // Reads the target's own target before writing, since the redirect below depends on it.
        val previousWhom = followers[whom]

        myFollowers[who] = whom

        // With no onward target, or when the target follows the caller back (a full sync), the
        // direct link stays. Example: A follows B while B follows C, so A is set to follow C and
        // the callback gets (C, A, B's model).
        if (previousWhom == null || previousWhom == who) return

        myFollowers[who] = previousWhom

        onFollowingRetargeted(previousWhom, who, whomPartner)
    }

    fun unregisterFollower(who: ClientId) {
        val seed = 100831563325291L.toInt()
        assertIsDispatchThread()
        // getUser throws for an unknown id, so unregistering an unregistered user fails before
        // anything is removed.
        val whoPartner = getUser(who)
        LOG.info(decryptString(1383837060 + 30381, 1383837060 + 27137, seed) + whoPartner.name +
            decryptString(1383837060 + 30386, -1383837060 - 43843, seed) + who +
            decryptString(1383837060 + 30387, 1383837060 + 42358, seed))
        myFollowers.remove(who)
    }

    fun isHostFollowingClient(whom: ClientId): Boolean {
        return isFollowing(ClientId.localId, whom)
    }

    fun isClientFollowingHost(who: ClientId): Boolean {
        return isFollowing(who, ClientId.localId)
    }

    /**
     * Checks only a direct link; a missing entry yields null, which never equals a ClientId, so
     * the result is false.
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
     * Called only after a follower has been redirected to its target's target, with that onward
     * id, the follower and the originally requested user.
     */
    protected abstract fun onFollowingRetargeted(
        transitiveFollowId: ClientId,
        who: ClientId,
        whomUser: RdUserModel
    )

    /**
     * Scans every entry in map order, so the cost grows with the number of followers.
     */
    fun getFollowers(whom: ClientId) = followers.entries.filter { it.value == whom }.map { it.key }.toList()

    fun getFollowersWithoutHost(whom: ClientId) =
        getFollowers(whom).filterNot { it == ClientId.localId }.toList()

    companion object {
        // Per-position keys used when unpacking the encoded string table
        private val CHUNK_KEYS = intArrayOf(88, 24, 19, 64, 33, 57, 100)

        // Substitution table selected by the first character of an encoded entry
        private val SUBSTITUTION = intArrayOf(
            211, 78, 65, 187, 122, 224, 191, 127, 30, 4,
            82, 172, 87, 79, 39, 141, 110, 157, 50, 61,
            173, 25, 44, 90, 130, 233, 165, 108, 152, 101,
            118, 209, 62, 202, 42, 248, 254, 116, 149, 133,
            230, 137, 183, 71, 52, 204, 29, 107, 176, 242,
            247, 131, 89, 155, 64, 159, 10, 37, 138, 175,
            18, 35, 203, 69, 74, 19, 1, 105, 246, 134,
            57, 32, 142, 166, 48, 117, 125, 160, 181, 237,
            83, 153, 84, 72, 243, 123, 22, 55, 92, 128,
            250, 76, 244, 145, 225, 227, 201, 235, 103, 58,
            41, 221, 68, 186, 213, 198, 169, 77, 63, 8,
            240, 218, 208, 162, 53, 119, 81, 214, 96, 86,
            222, 219, 120, 170, 126, 156, 252, 20, 93, 114,
            12, 192, 45, 140, 161, 143, 234, 9, 251, 196,
            7, 232, 111, 100, 70, 49, 112, 21, 150, 207,
            163, 88, 179, 113, 188, 13, 38, 205, 217, 33,
            102, 238, 67, 180, 66, 11, 97, 23, 236, 5,
            109, 229, 2, 60, 210, 200, 239, 190, 31, 28,
            34, 54, 94, 75, 17, 124, 51, 212, 15, 197,
            174, 151, 177, 184, 148, 206, 16, 215, 158, 104,
            56, 146, 0, 194, 182, 139, 164, 185, 3, 6,
            47, 27, 144, 46, 220, 26, 168, 85, 98, 59,
            245, 73, 189, 121, 223, 24, 231, 249, 95, 136,
            132, 147, 106, 167, 14, 129, 228, 216, 171, 241,
            199, 99, 193, 195, 115, 253, 255, 40, 91, 36,
            154, 226, 43, 80, 135, 178
        )

        // The 33 slots are filled in two passes, the second starting at the slot index returned by
        // the first, each pass with its own first-chunk length and key.
        private val encodedStrings: Array<String?> = arrayOfNulls<String>(33).also { table ->
            val next = unpackStrings(table, 0, "", 8, 27)
            unpackStrings(table, next, "", 13, 96)
        }
        private val decodedStrings = arrayOfNulls<String>(33)

        private val LOG: Logger = Logger.getInstance(FollowMeManager::class.java)

        // Resolves the project-level service registered for this abstract type.
        fun getInstance(project: Project): FollowMeManager {
            return project.service<FollowMeManager>()
        }

        // Splits a blob of length-prefixed chunks into the table, unmasking each chunk with the given key
        private fun unpackStrings(table: Array<String?>, start: Int, blob: String, firstLength: Int, key: Int): Int {
            // Starting offset at -1 lets the increment at the top of the loop land on the first
            // chunk; on later rounds it steps past the length character that was just read.
            var count = start
            var offset = -1
            var length = firstLength
            while (true) {
                offset++
                val chars = blob.substring(offset, offset + length).toCharArray()
                for (i in chars.indices) {
                    chars[i] = (chars[i].code xor (key xor CHUNK_KEYS[i % 7])).toChar()
                }
                table[count++] = String(chars).intern()
                offset += length
                if (offset >= blob.length) return count
                // The character after a chunk gives the length of the next one, and the method
                // returns the next free slot once the blob is used up.
                length = blob[offset].code
            }
        }

        // Decodes an entry of the string table once and caches the result
        private fun decryptString(id: Int, key: Int, seed: Int): String {
            // Only the low 16 bits of id xor seed xor the constant select a slot, so each caller's
            // id arithmetic and seed must agree to reach the intended entry.
            val index = (id xor seed xor 0xffffbb49.toInt()) and 0xffff
            decodedStrings[index]?.let { return it }
            // The non-null assertion throws if the computed slot was never filled.
            val chars = encodedStrings[index]!!.toCharArray()
            val shift = SUBSTITUTION[chars[0].code and 0xff]
            val mixed = key xor seed
            // Both starting keys are one byte of key xor seed minus a shift taken from the entry's
            // first character, wrapped into 0..255; for example a byte of 10 with a shift of 30
            // gives -20, which becomes 236.
            var evenKey = (mixed and 0xff) - shift
            if (evenKey < 0) evenKey += 256
            var oddKey = ((mixed and 0xffff) ushr 8) - shift
            if (oddKey < 0) oddKey += 256
            for (i in chars.indices) {
                if (i % 2 == 0) {
                    chars[i] = (chars[i].code xor evenKey).toChar()
                    // The key is rotated right by three bits within a byte and mixed with the
                    // just-decoded character, so each even position depends on the even positions
                    // before it; odd positions follow their own chain below.
                    evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                } else {
                    chars[i] = (chars[i].code xor oddKey).toChar()
                    oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                }
            }
            // The decoded string is interned and cached, so later calls with the same slot return
            // it without decoding again.
            val result = String(chars).intern()
            decodedStrings[index] = result
            return result
        }
    }
}
