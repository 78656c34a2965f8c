/*
 * Keeps a per-project registry of session users and the follow relations between them, exposed as
 * reactive maps that other code can observe. registerUser adds a user, assigns it a colour bucket,
 * creates its properties, and hooks a lifetime whose termination removes all of that plus any
 * follow links to or from the user. registerFollower and unregisterFollower edit the follower map,
 * and the query methods read it back. Every mutating call and lookup first calls
 * assertIsDispatchThread, so subclasses decide which thread owns this state. Message texts for
 * asserts and logs come from an encoded table in the companion, decoded on demand.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.Logger
import com.intellij.openapi.diagnostic.debug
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
 * Subclasses supply the thread check and the retarget callback; the constructor lifetime bounds
 * the mirroring from users into connectableUsers.
 */
abstract class FollowMeManager(
        private val lifetime: Lifetime
) {
    companion object {
        /**
         * Holds the encoded entries built by the init block below, indexed by the slot that
         * decodeString computes.
         */
        private val encodedStrings: Array<String?>
        /**
         * Cache of decoded entries, parallel to encodedStrings; a null entry means that slot has
         * not been decoded yet.
         */
        private val decodedStrings: Array<String?>

        // Builds the table of encoded message texts
        init {
            val strings = arrayOfNulls<String>(33)
            var count = 0
            var data = ""
            var chunkLength = 8
            var position = -1
            var mask = 58
            var lastPart = false
            while (true) {
                position++
                strings[count++] = unmask(data.substring(position, position + chunkLength), mask)
                position += chunkLength
                if (position < data.length) {
                    chunkLength = data[position].code
                    continue
                }
                if (lastPart) {
                    break
                }
                lastPart = true
                data = ""
                chunkLength = 13
                position = -1
                mask = 41
            }
            encodedStrings = strings
            // Left all null here; decodeString fills one slot at a time on first request.
            decodedStrings = arrayOfNulls(33)
        }

        private val LOG = Logger.getInstance(FollowMeManager::class.java)

        /**
         * Resolves the project-level service registered for this abstract type, so the concrete
         * subclass is whatever the service registration provides.
         */
        fun getInstance(project: Project): FollowMeManager {
            return project.service<FollowMeManager>()
        }

        /**
         * Each char is XORed with the mask combined with one of seven shifts picked by its
         * position modulo 7, so the shift pattern repeats every seven chars; the result is
         * interned.
         */
        private fun unmask(chunk: String, mask: Int): String {
            val chars = chunk.toCharArray()
            for (i in chars.indices) {
                val shift = when (i % 7) {
                    0 -> 28
                    1 -> 81
                    2 -> 98
                    3 -> 15
                    4 -> 114
                    5 -> 61
                    else -> 125
                }
                chars[i] = (chars[i].code xor (mask xor shift)).toChar()
            }
            return String(chars).intern()
        }

        // Decodes an entry of the string table once and caches the result
        private fun decodeString(index: Int, keyBits: Int, seed: Int): String {
            // The index and seed are folded into a slot index and masked to 16 bits; the caller's
            // arithmetic must land on an existing slot, or the array access throws.
            val slot = (index xor seed xor 0x36c3) and 0xffff
            if (decodedStrings[slot] == null) {
                val chars = encodedStrings[slot]!!.toCharArray()
                // The first encoded char, reduced to one byte, is passed through substitute to
                // give an offset that is subtracted from both starting keys.
                val offset = substitute(chars[0].code and 0xff)
                val mixed = keyBits xor seed
                // Even positions use the low byte of keyBits xor seed as their key, and odd
                // positions use the next byte.
                var evenKey = (mixed and 0xff) - offset
                // Subtracting the offset can go negative; adding 256 brings the key back into
                // 0..255.
                if (evenKey < 0) {
                    evenKey += 256
                }
                var oddKey = ((mixed and 0xffff) ushr 8) - offset
                if (oddKey < 0) {
                    oddKey += 256
                }
                for (i in chars.indices) {
                    if (i % 2 == 0) {
                        chars[i] = (chars[i].code xor evenKey).toChar()
                        // After each char is decoded, the key is rotated right by 3 within a byte
                        // and XORed with the decoded char, so every output depends on the chars
                        // before it in the same parity.
                        evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
                    } else {
                        chars[i] = (chars[i].code xor oddKey).toChar()
                        oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
                    }
                }
                // Interned and stored so later calls with the same slot skip decoding entirely.
                decodedStrings[slot] = String(chars).intern()
            }
            return decodedStrings[slot]!!
        }

        /**
         * Maps each byte value 0..254 to another byte, with 255 falling to the else branch; the
         * result only feeds the offset in decodeString.
         */
        private fun substitute(value: Int): Int = when (value) {
            0 -> 231
            1 -> 136
            2 -> 7
            3 -> 80
            4 -> 232
            5 -> 118
            6 -> 154
            7 -> 237
            8 -> 73
            9 -> 119
            10 -> 164
            11 -> 6
            12 -> 220
            13 -> 191
            14 -> 115
            15 -> 205
            16 -> 241
            17 -> 246
            18 -> 36
            19 -> 255
            20 -> 238
            21 -> 22
            22 -> 176
            23 -> 109
            24 -> 110
            25 -> 180
            26 -> 161
            27 -> 33
            28 -> 183
            29 -> 63
            30 -> 51
            31 -> 102
            32 -> 132
            33 -> 192
            34 -> 146
            35 -> 249
            36 -> 184
            37 -> 167
            38 -> 8
            39 -> 71
            40 -> 61
            41 -> 121
            42 -> 157
            43 -> 198
            44 -> 197
            45 -> 160
            46 -> 50
            47 -> 208
            48 -> 37
            49 -> 165
            50 -> 140
            51 -> 74
            52 -> 31
            53 -> 113
            54 -> 235
            55 -> 42
            56 -> 206
            57 -> 30
            58 -> 153
            59 -> 49
            60 -> 79
            61 -> 38
            62 -> 247
            63 -> 202
            64 -> 224
            65 -> 190
            66 -> 19
            67 -> 159
            68 -> 193
            69 -> 215
            70 -> 77
            71 -> 103
            72 -> 226
            73 -> 32
            74 -> 216
            75 -> 16
            76 -> 87
            77 -> 2
            78 -> 62
            79 -> 99
            80 -> 120
            81 -> 130
            82 -> 139
            83 -> 116
            84 -> 211
            85 -> 41
            86 -> 29
            87 -> 68
            88 -> 91
            89 -> 92
            90 -> 97
            91 -> 213
            92 -> 72
            93 -> 194
            94 -> 218
            95 -> 254
            96 -> 217
            97 -> 28
            98 -> 70
            99 -> 135
            100 -> 69
            101 -> 27
            102 -> 188
            103 -> 252
            104 -> 93
            105 -> 21
            106 -> 25
            107 -> 209
            108 -> 78
            109 -> 10
            110 -> 9
            111 -> 186
            112 -> 65
            113 -> 251
            114 -> 133
            115 -> 179
            116 -> 144
            117 -> 76
            118 -> 214
            119 -> 174
            120 -> 43
            121 -> 196
            122 -> 185
            123 -> 90
            124 -> 57
            125 -> 173
            126 -> 222
            127 -> 234
            128 -> 81
            129 -> 89
            130 -> 13
            131 -> 177
            132 -> 60
            133 -> 141
            134 -> 45
            135 -> 52
            136 -> 56
            137 -> 245
            138 -> 15
            139 -> 195
            140 -> 12
            141 -> 200
            142 -> 39
            143 -> 253
            144 -> 122
            145 -> 64
            146 -> 67
            147 -> 131
            148 -> 210
            149 -> 35
            150 -> 44
            151 -> 11
            152 -> 23
            153 -> 145
            154 -> 46
            155 -> 178
            156 -> 236
            157 -> 3
            158 -> 187
            159 -> 48
            160 -> 5
            161 -> 59
            162 -> 82
            163 -> 125
            164 -> 124
            165 -> 171
            166 -> 225
            167 -> 228
            168 -> 85
            169 -> 111
            170 -> 134
            171 -> 94
            172 -> 152
            173 -> 106
            174 -> 175
            175 -> 240
            176 -> 199
            177 -> 170
            178 -> 147
            179 -> 250
            180 -> 230
            181 -> 84
            182 -> 26
            183 -> 96
            184 -> 221
            185 -> 243
            186 -> 181
            187 -> 40
            188 -> 128
            189 -> 204
            190 -> 201
            191 -> 127
            192 -> 53
            193 -> 142
            194 -> 149
            195 -> 14
            196 -> 203
            197 -> 150
            198 -> 98
            199 -> 168
            200 -> 95
            201 -> 162
            202 -> 83
            203 -> 108
            204 -> 227
            205 -> 58
            206 -> 129
            207 -> 55
            208 -> 248
            209 -> 219
            210 -> 100
            211 -> 207
            212 -> 112
            213 -> 172
            214 -> 1
            215 -> 242
            216 -> 24
            217 -> 244
            218 -> 148
            219 -> 18
            220 -> 20
            221 -> 155
            222 -> 143
            223 -> 117
            224 -> 66
            225 -> 189
            226 -> 223
            227 -> 114
            228 -> 107
            229 -> 105
            230 -> 123
            231 -> 182
            232 -> 4
            233 -> 86
            234 -> 47
            235 -> 233
            236 -> 166
            237 -> 34
            238 -> 158
            239 -> 0
            240 -> 137
            241 -> 151
            242 -> 239
            243 -> 88
            244 -> 126
            245 -> 54
            246 -> 75
            247 -> 104
            248 -> 17
            249 -> 156
            250 -> 212
            251 -> 101
            252 -> 229
            253 -> 163
            254 -> 169
            else -> 138
        }
    }

    private var nextId = 0

    /**
     * Primary registry keyed by ClientId; writes go only through registerUser and its termination
     * handler.
     */
    private val myUsers = ViewableMap<ClientId, RdUserModel>()

    /**
     * Keyed by RdUserId built from the same ClientId value, so each user has exactly one entry
     * here while registered.
     */
    private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
    /**
     * Key is the follower and value is the user being followed; a follower has at most one target.
     */
    private val myFollowers = ViewableMap<ClientId, ClientId>()
    /**
     * Filled only by the flowInto in init, never written directly.
     */
    private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()

    val users: IViewableMap<ClientId, RdUserModel> get() = myUsers

    val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() = myConnectableUsers

    /**
     * Builds a fresh snapshot on every read, keeping only entries whose connected property is
     * currently true; later changes are not reflected.
     */
    val connectedUsers: Map<ClientId, ConnectableUser>
        get() = myConnectableUsers.toMap().filter { (_, connectableUser) -> connectableUser.connected.value }

    val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties
    val telephonyUsersCounter = OptProperty(0)

    init {
        // Every user put into myUsers gets a ConnectableUser whose connected flag starts true,
        // mirrored for as long as the constructor lifetime lasts.
        myUsers.flowInto(lifetime, myConnectableUsers) { user -> ConnectableUser(user, Property(true)) }
    }

    /**
     * Maps each follower to the user it follows
     */
    val followers: IViewableMap<ClientId, ClientId> get() = myFollowers


    /**
     * May hold the same bucket more than once if two users get equal buckets; each user adds one
     * entry and removes one on termination.
     */
    private val occupiedColorBuckets: MutableList<Int> = ArrayList()


    protected abstract fun assertIsDispatchThread()

    /**
     * Called only when registerFollower redirects a follower past an intermediate user; it
     * receives the final target, the follower, and the user originally asked for.
     */
    protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)


    /**
     * Registers the local client with the configured host user name, bound to the given lifetime.
     */
    protected fun initializeHostUser(lifetime: Lifetime) {
        registerUser(
            lifetime,
            ClientId.localId,
            BackendUserSettings.hostUserName
        )
    }

    /**
     * The lifetime is the user's session: when it terminates, the user, its properties, its colour
     * bucket and all follow links involving it are removed.
     */
    fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
        val seed = 39856030749101L.toInt()
        assertIsDispatchThread()

        // Registering the same ClientId twice trips this assert when assertions are enabled;
        // otherwise the map entry would be overwritten.
        assert(!users.containsKey(clientId)) { decodeString(-1265742990 - 9224, 1265742990 - 13235, seed) + clientId }

        // Add a correct color bucket and remember it
        val colorBucketIndex = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
        // Recorded before creating the user, so the next registration sees this bucket as taken.
        occupiedColorBuckets.add(colorBucketIndex)

        // create the user
        val id = RdUserId(clientId.value)
        val properties = RdUserProperties()
        // The view is set up before the user is inserted; when the flowInto creates the matching
        // ConnectableUser, its connected flag starts flowing into these properties for as long as
        // that entry exists.
        connectableUsers.view(lifetime) { connectableUserLifetime, event ->
            if (event.key.value == id.clientIdValue) {
                event.value.connected.flowInto(connectableUserLifetime, properties.connected)
            }
        }

        myUserProperties[id] = properties
        val user = RdUserModel(id, userName, colorBucketIndex)
        // Inserting here triggers the init flowInto, which in turn triggers the view above for
        // this id.
        myUsers[clientId] = user

        // The lambda form builds the message only when debug logging is enabled.
        LOG.debug {
            decodeString(-1265742990 - 9223, 1265742990 - 6515, seed) + userName +
                decodeString(-1265742990 - 9226, -1265742990 - 17190, seed) + clientId.value
        }

        lifetime.onTermination {
            val terminationSeed = 26269726124650L.toInt()
            assertIsDispatchThread()

            assert(users.containsKey(clientId)) { decodeString(1706138190 + 614, -1706138190 - 17680, terminationSeed) + clientId.value }

            LOG.debug {
                decodeString(1706138190 + 617, 1706138190 + 4177, terminationSeed) + userName +
                    decodeString(1706138190 + 616, -1706138190 - -3736, terminationSeed) + clientId.value
            }

            // Kotlin resolves this Int argument to remove-by-element, so one occurrence of the
            // bucket value is removed, not the item at that index.
            occupiedColorBuckets.remove(colorBucketIndex)

            myUsers.remove(clientId)
            myUserProperties.remove(id)

            // Drops the departing user's own follow link.
            myFollowers.remove(clientId)

            // remove other users' followers if they follow the user that is being removed
            for ((followerId, followWhomId) in followers.toList()) {
                if (followWhomId == clientId) {
                    myFollowers.remove(followerId)
                }
            }
        }
    }


    /**
     * Throws rather than returning null, so callers such as registerFollower fail fast on unknown
     * ids.
     */
    fun getUser(clientId: ClientId): RdUserModel {
        val seed = 52721814951568L.toInt()
        assertIsDispatchThread()
        return users[clientId] ?: throw IllegalStateException(decodeString(1091419890 - 24215, -1091419890 - -23124, seed) + clientId)
    }

    /**
     * Returns null for an unknown id, unlike the ClientId overload below, which throws.
     */
    fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
        assertIsDispatchThread()
        return userProperties[rdUserId]
    }

    @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
    fun getUserProperties(clientId: ClientId): RdUserProperties {
        val seed = 86716446519152L.toInt()
        assertIsDispatchThread()
        return userProperties[RdUserId(clientId.value)]
            ?: throw IllegalStateException(decodeString(1056817410 - 10057, -1056817410 - -7407, seed) + clientId)
    }

    /**
     * Both users must be registered, because getUser throws otherwise.
     */
    fun registerFollower(who: ClientId, whom: ClientId) {
        val seed = 105633961691288L.toInt()
        assertIsDispatchThread()

        // A user may not follow itself; this only checks when assertions are enabled.
        assert(who != whom) { decodeString(-758940074, -758967830, seed) + who }

        val whoUser = getUser(who)
        val whomUser = getUser(whom)

        LOG.info(
            decodeString(-758940075, 758946470, seed) + whoUser.name +
                decodeString(-758940076, -758964288, seed) + who +
                decodeString(-758940085, 758942627, seed) + whomUser.name +
                decodeString(-758940086, 758954805, seed) + whom
        )

        // Read before writing so the target's own follow link is seen as it was before this call.
        val existingFollowersKey = followers[whom]
        myFollowers[who] = whom
        if (existingFollowersKey != null) {
            val transitiveFollowKey = existingFollowersKey
            // If whom already follows who, the direct link is kept, so the two users follow each
            // other. Example: A follows B and B follows C; registerFollower(A, B) stores A to C
            // and reports C, A and B to onFollowingRetargeted. Only one hop is followed.
            if (transitiveFollowKey != who) {
                // whom already follows another user, so who follows that user instead
                myFollowers[who] = transitiveFollowKey
                onFollowingRetargeted(transitiveFollowKey, who, whomUser)
            }
        }
    }

    /**
     * Removing an id with no follow link leaves the map unchanged, but the user must still be
     * registered for getUser to succeed.
     */
    fun unregisterFollower(who: ClientId) {
        val seed = 134267184255091L.toInt()
        assertIsDispatchThread()

        val whoUser = getUser(who)
        LOG.info(
            decodeString(-2083357650 - -10869, 2083357650 - 29794, seed) + whoUser.name +
                decodeString(-2083357650 - -10870, 2083357650 - 30698, seed) + who +
                decodeString(-2083357650 - -10871, 2083357650 - 18063, seed)
        )

        myFollowers.remove(who)
    }

    fun isHostFollowingClient(whom: ClientId): Boolean = isFollowing(ClientId.localId, whom)

    fun isClientFollowingHost(who: ClientId): Boolean = isFollowing(who, ClientId.localId)

    /**
     * True only for a direct recorded link; a follower that was redirected past an intermediate
     * user does not count as following that intermediate user.
     */
    fun isFollowing(who: ClientId, whom: ClientId): Boolean = followers[who] == whom

    /**
     * Requires links in both directions, which registerFollower keeps when the target already
     * follows the caller.
     */
    fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
        return isFollowing(user1, user2) && isFollowing(user2, user1)
    }

    fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
        return isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)
    }

    /**
     * A linear scan over all links, returning only followers recorded directly against whom.
     */
    fun getFollowers(whom: ClientId): List<ClientId> = followers
        .entries
        .filter { it.value == whom }
        .map { it.key }
        .toList()

    /**
     * Same as getFollowers with the local client removed.
     */
    fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
        return getFollowers(whom).filter { it != ClientId.localId }.toList()
    }
}
