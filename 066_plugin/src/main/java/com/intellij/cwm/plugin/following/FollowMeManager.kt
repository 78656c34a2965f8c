/*
 * Tracks the users of a shared session, a properties object per user, and who follows whom, all
 * kept in reactive viewable maps that other code can observe. registerUser adds a user model, a
 * color bucket and a properties object, and ties their removal to the lifetime it is given. When
 * that lifetime ends, the user, its properties, its own follow link and every link pointing at it
 * are removed. Each user put into myUsers is mirrored into connectableUsers, and each user's
 * properties copy that entry's connected flag. Log and error texts come from an indexed string
 * table in the companion, filled in its init block and decoded and cached on demand.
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
 * Container for different synchronization-related user info.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {
  /**
   * Backing map for users, keyed by ClientId; registerUser is the only code here that puts into
   * it.
   */
  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers
  /**
   * Keyed by an RdUserId built from the same value as the user's ClientId, so entries pair with
   * myUsers through clientId.value.
   */
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  /**
   * Follower to followed; as a map key, each follower has at most one target, while a followed
   * user may have many followers.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers
  /**
   * A snapshot: it copies the map and filters on each connected value at call time, so it does not
   * update as users connect or leave.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filterValues { it.connected.value }
  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  private var nextId: Int = 0

  /**
   * Number of users connected via telephony.
   */
  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

  init {
    // For the manager's lifetime, each user put into myUsers is mirrored into myConnectableUsers,
    // wrapped with a connected property that starts as true.
    myUsers.flowInto(lifetime, myConnectableUsers) { ConnectableUser(it, Property(true)) }
  }

  /**
   * Color buckets already taken by registered users.
   */
  private val occupiedColorBuckets: MutableList<Int> = mutableListOf()

  /**
   * 1 to 1, follower -> followed
   */
  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers

  /**
   * The maps and occupiedColorBuckets have no locking, so every method that reads or changes them
   * calls this first.
   */
  protected abstract fun assertIsDispatchThread()

  /**
   * Called when [who] started following a user who already follows [transitiveFollowId],
   * so [who] is redirected to follow [transitiveFollowId] instead of [whomUser].
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  /**
   * Registers the local host user under the name from [BackendUserSettings].
   */
  protected fun initializeHostUser(lifetime: Lifetime) {
    // ClientId.localId is the key that isHostFollowingClient and the other host helpers compare
    // against.
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  /**
   * Precondition: clientId is not registered yet. The given lifetime owns the entry, and ending it
   * undoes every change made here.
   */
  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    // Long.toInt keeps only the low 32 bits; decryptString combines this salt with its index and
    // key arguments.
    val salt = 22859524613557L.toInt()
    assertIsDispatchThread()
    // Assertions run only when the JVM has them enabled; otherwise a second registration replaces
    // the map entries but still takes one more color bucket.
    assert(clientId !in users) {
      decryptString(1708628520 + 30549, 1708628520 + (-16648).toChar().code, salt) + clientId
    }
    // The occupied list is passed in so the choice can account for buckets in use; the bucket
    // stays recorded until the lifetime ends.
    val newBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(newBucket)
    val rdUserId = RdUserId(clientId.value)

    // Properties are stored before the user model is put into myUsers, so they already exist when
    // anything observing users sees the new entry.
    myUserProperties[rdUserId] = RdUserProperties().apply {
      // The view callback runs for existing and later connectableUsers entries and keeps only the
      // one whose ClientId value matches, copying its connected flag into these properties for as
      // long as that entry lives.
      connectableUsers.view(lifetime) { connectableUserLifetime, (connectableUserId, connectableUser) ->
        if (connectableUserId.value == rdUserId.clientIdValue) {
          connectableUser.connected.flowInto(connectableUserLifetime, connected)
        }
      }
    }

    // This put triggers the flowInto from init, which creates the connectable entry that the view
    // above picks up.
    myUsers[clientId] = RdUserModel(rdUserId, userName, newBucket)
    LOG.debug {
      decryptString(1708628520 + 30548, 1708628520 + (-24219).toChar().code, salt) + userName +
        decryptString(1708628520 + 30551, 1708628520 + (-22128).toChar().code, salt) + clientId.value
    }
    lifetime.onTermination {
      val terminationSalt = 122338550305225L.toInt()
      assertIsDispatchThread()
      assert(clientId in users) {
        decryptString(701879850 - 28946, 701879850 - 32389, terminationSalt) + clientId.value
      }
      LOG.debug {
        decryptString(701879850 - 28943, -701879850 + (-22126).toChar().code, terminationSalt) + userName +
          decryptString(701879850 - 28944, -701879850 + (-14995).toChar().code, terminationSalt) + clientId.value
      }
      // remove takes out one occurrence, so if two users were given the same bucket, this releases
      // only this user's copy.
      occupiedColorBuckets.remove(newBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(rdUserId)
      myFollowers.remove(clientId)
      // and remove every one who follows him
      followers.toList().forEach {
        val (follower, followed) = it
        if (followed == clientId)
          myFollowers.remove(follower)
      }
    }
  }

  /**
   * Unknown ids make error throw an IllegalStateException; getUserProperties(RdUserId) is the
   * variant that returns null instead.
   */
  fun getUser(clientId: ClientId): RdUserModel {
    val salt = 68055452748424L.toInt()
    assertIsDispatchThread()
    return users[clientId]
      ?: error(decryptString(1695914730 + (-23710).toChar().code, -1695914730 - (-23734).toChar().code, salt) + clientId)
  }

  /**
   * Returns null when no user with this id is registered or the user's lifetime has ended.
   */
  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  /**
   * Builds the RdUserId from clientId.value, as registerUser does, and throws instead of returning
   * null.
   */
  @Deprecated(message = "Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    val salt = 95757266253677L.toInt()
    assertIsDispatchThread()
    return userProperties[RdUserId(clientId.value)]
      ?: error(decryptString(970311210 + (-639).toChar().code, -970311210 - (-2643).toChar().code, salt) + clientId)
  }

  /**
   * Makes [who] follow [whom]. If [whom] already follows someone else, [who] follows that user instead.
   */
  fun registerFollower(who: ClientId, whom: ClientId) {
    // Example: B follows C. registerFollower(A, B) reads previousFollowed = C, so A ends up
    // following C and onFollowingRetargeted(C, A, B's model) is called. If B already follows A, A
    // simply follows B, which is a full sync. Only one step of a chain is collapsed.
    val salt = 99094438453345L.toInt()
    assertIsDispatchThread()
    // Self-following is caught only when assertions are enabled.
    assert(who != whom) { decryptString(953009970 - 12946, 953009970 - 16311, salt) + who }
    // Both lookups throw for unregistered users, so failure happens before any map change.
    val follower = getUser(who)
    val followed = getUser(whom)
    LOG.info(
      decryptString(953009970 - 12943, -953009970 + 4841, salt) + follower.name +
        decryptString(953009970 - 12944, 953009970 + 9733, salt) + who +
        decryptString(953009970 - 12917, -953009970 + 3332, salt) + followed.name +
        decryptString(953009970 - 12918, -953009970 - 3826, salt) + whom
    )
    val previousFollowed = followers[whom]
    // Written before the checks so that both early returns leave who following whom directly.
    myFollowers[who] = whom
    if (previousFollowed == null)
      return
    if (previousFollowed == who)
      return
    myFollowers[who] = previousFollowed
    onFollowingRetargeted(previousFollowed, who, followed)
  }

  /**
   * [who] stops following anyone.
   */
  fun unregisterFollower(who: ClientId) {
    val salt = 113298400823187L.toInt()
    assertIsDispatchThread()
    val follower = getUser(who)
    LOG.info(
      decryptString(1458546960 - 13764, 1458546960 - 17923, salt) + follower.name +
        decryptString(1458546960 - 13765, 1458546960 - 15015, salt) + who +
        decryptString(1458546960 - 13766, 1458546960 - (-32490).toChar().code, salt)
    )
    // getUser above throws for unknown users; for a registered user who follows nobody, this
    // remove does nothing.
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean = isFollowing(ClientId.localId, whom)

  fun isClientFollowingHost(who: ClientId): Boolean = isFollowing(who, ClientId.localId)

  /**
   * Returns false when who follows nobody, because the null lookup never equals a given id.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean = followers[who] == whom

  /**
   * Full sync means each user follows the other; one-way following is not enough.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean =
    isFollowing(user1, user2) && isFollowing(user2, user1)

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean =
    isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)

  /**
   * Scans every follower entry, so the cost grows with the number of followers.
   */
  fun getFollowers(whom: ClientId): List<ClientId> = followers.entries.filter { it.value == whom }.map { it.key }.toList()

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> =
    getFollowers(whom).filterNot { it == ClientId.localId }.toList()

  companion object {
    // Both arrays have 33 slots; decryptString reads and fills the slot with the same number in
    // each.
    private val encryptedStrings = arrayOfNulls<String>(33)
    private val decryptedStrings = arrayOfNulls<String>(33)

    init {
      // The second call starts at the count the first returns, so both batches fill one contiguous
      // run of slots.
      val count = unpackStrings("", 8, 45, 0)
      unpackStrings("", 13, 77, count)
    }

    private val LOG: Logger = Logger.getInstance(FollowMeManager::class.java)

    // Resolves the manager as a project-level service, so each project has its own instance.
    fun getInstance(project: Project): FollowMeManager = project.service()

    /**
     * Splits [data] into length-prefixed chunks, unmasks each one with [key] and stores them from [start] on.
     * Returns the index after the last stored string.
     */
    private fun unpackStrings(data: String, firstLength: Int, key: Int, start: Int): Int {
      // The first chunk is firstLength characters long, and the character right after each chunk
      // gives the length of the next one. Unpacking stops once position reaches the end of data.
      var count = start
      var position = 0
      var chunkLength = firstLength
      while (true) {
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (j in chars.indices) {
          // The mask cycles with period 7 over a character's position in its chunk, and each
          // character is XORed with key XOR mask. For key 45 at j = 0, the character is XORed with
          // 45 XOR 10 = 39.
          val mask = when (j % 7) {
            0 -> 10
            1 -> 42
            2 -> 45
            3 -> 46
            4 -> 34
            5 -> 47
            else -> 73
          }
          chars[j] = (chars[j].code xor (key xor mask)).toChar()
        }
        encryptedStrings[count++] = String(chars).intern()
        position += chunkLength
        if (position >= data.length) return count
        chunkLength = data[position].code
        position++
      }
    }

    /**
     * Decrypts and caches the string table entry selected by [index] and [salt].
     */
    private fun decryptString(index: Int, key: Int, salt: Int): String {
      // The slot is the low 16 bits of index XOR salt XOR 0x34cc; callers pass index and salt
      // values whose result falls inside the 33-slot table.
      val slot = (index xor salt xor 0x34cc) and 0xffff
      // A decoded string is cached per slot, so later calls skip decoding and the first result is
      // reused.
      decryptedStrings[slot]?.let { return it }
      val chars = encryptedStrings[slot]!!.toCharArray()
      val base = substitute(chars[0].code and 0xff)
      // The low byte of mixed seeds even positions and the next byte seeds odd ones, each minus
      // base and wrapped to 0..255. Example: mixed = 0x1234 and base = 0x10 give evenKey 0x24 and
      // oddKey 0x02; a low byte of 0x05 would give -11, wrapped to 245.
      val mixed = key xor salt
      var evenKey = (mixed and 0xff) - base
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - base
      if (oddKey < 0) oddKey += 256
      for (j in chars.indices) {
        if (j % 2 == 0) {
          chars[j] = (chars[j].code xor evenKey).toChar()
          // The key is rotated right by 3 within a byte and then XORed with the decoded character,
          // so each even position depends on all earlier even ones; odd positions chain the same
          // way.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
        } else {
          chars[j] = (chars[j].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
        }
      }
      val result = String(chars).intern()
      decryptedStrings[slot] = result
      return result
    }

    // Maps each input from 0 to 254 to the listed byte, and any other value gives 39. The only
    // caller masks its argument with 0xff, so only 255 reaches the default branch.
    private fun substitute(value: Int): Int = when (value) {
      0 -> 119
      1 -> 204
      2 -> 94
      3 -> 144
      4 -> 101
      5 -> 197
      6 -> 33
      7 -> 200
      8 -> 239
      9 -> 132
      10 -> 177
      11 -> 46
      12 -> 230
      13 -> 60
      14 -> 40
      15 -> 106
      16 -> 129
      17 -> 69
      18 -> 100
      19 -> 122
      20 -> 190
      21 -> 44
      22 -> 170
      23 -> 139
      24 -> 176
      25 -> 2
      26 -> 21
      27 -> 117
      28 -> 213
      29 -> 148
      30 -> 164
      31 -> 48
      32 -> 182
      33 -> 229
      34 -> 248
      35 -> 216
      36 -> 45
      37 -> 66
      38 -> 253
      39 -> 58
      40 -> 113
      41 -> 145
      42 -> 146
      43 -> 202
      44 -> 120
      45 -> 225
      46 -> 196
      47 -> 194
      48 -> 37
      49 -> 30
      50 -> 246
      51 -> 65
      52 -> 242
      53 -> 12
      54 -> 64
      55 -> 136
      56 -> 32
      57 -> 254
      58 -> 134
      59 -> 178
      60 -> 228
      61 -> 76
      62 -> 92
      63 -> 17
      64 -> 247
      65 -> 114
      66 -> 86
      67 -> 112
      68 -> 237
      69 -> 107
      70 -> 166
      71 -> 116
      72 -> 189
      73 -> 175
      74 -> 63
      75 -> 31
      76 -> 249
      77 -> 173
      78 -> 154
      79 -> 14
      80 -> 110
      81 -> 147
      82 -> 160
      83 -> 1
      84 -> 13
      85 -> 126
      86 -> 43
      87 -> 71
      88 -> 7
      89 -> 25
      90 -> 67
      91 -> 16
      92 -> 53
      93 -> 36
      94 -> 80
      95 -> 84
      96 -> 61
      97 -> 8
      98 -> 201
      99 -> 96
      100 -> 38
      101 -> 52
      102 -> 15
      103 -> 127
      104 -> 74
      105 -> 151
      106 -> 20
      107 -> 157
      108 -> 121
      109 -> 183
      110 -> 245
      111 -> 4
      112 -> 235
      113 -> 172
      114 -> 6
      115 -> 165
      116 -> 152
      117 -> 97
      118 -> 0
      119 -> 219
      120 -> 169
      121 -> 9
      122 -> 243
      123 -> 93
      124 -> 221
      125 -> 47
      126 -> 51
      127 -> 42
      128 -> 102
      129 -> 161
      130 -> 104
      131 -> 99
      132 -> 10
      133 -> 211
      134 -> 218
      135 -> 184
      136 -> 34
      137 -> 5
      138 -> 193
      139 -> 27
      140 -> 49
      141 -> 133
      142 -> 158
      143 -> 233
      144 -> 206
      145 -> 82
      146 -> 50
      147 -> 208
      148 -> 109
      149 -> 124
      150 -> 222
      151 -> 81
      152 -> 210
      153 -> 72
      154 -> 155
      155 -> 224
      156 -> 28
      157 -> 54
      158 -> 240
      159 -> 91
      160 -> 105
      161 -> 163
      162 -> 149
      163 -> 55
      164 -> 214
      165 -> 41
      166 -> 231
      167 -> 185
      168 -> 217
      169 -> 108
      170 -> 128
      171 -> 103
      172 -> 207
      173 -> 203
      174 -> 77
      175 -> 140
      176 -> 188
      177 -> 252
      178 -> 215
      179 -> 131
      180 -> 174
      181 -> 78
      182 -> 141
      183 -> 111
      184 -> 168
      185 -> 130
      186 -> 88
      187 -> 68
      188 -> 159
      189 -> 115
      190 -> 57
      191 -> 241
      192 -> 234
      193 -> 87
      194 -> 156
      195 -> 29
      196 -> 75
      197 -> 226
      198 -> 123
      199 -> 180
      200 -> 223
      201 -> 227
      202 -> 171
      203 -> 198
      204 -> 238
      205 -> 23
      206 -> 153
      207 -> 70
      208 -> 143
      209 -> 191
      210 -> 85
      211 -> 19
      212 -> 24
      213 -> 162
      214 -> 209
      215 -> 199
      216 -> 79
      217 -> 142
      218 -> 192
      219 -> 26
      220 -> 205
      221 -> 11
      222 -> 98
      223 -> 73
      224 -> 251
      225 -> 3
      226 -> 56
      227 -> 135
      228 -> 125
      229 -> 179
      230 -> 59
      231 -> 150
      232 -> 250
      233 -> 244
      234 -> 195
      235 -> 90
      236 -> 18
      237 -> 35
      238 -> 220
      239 -> 83
      240 -> 22
      241 -> 187
      242 -> 181
      243 -> 118
      244 -> 138
      245 -> 232
      246 -> 255
      247 -> 167
      248 -> 95
      249 -> 89
      250 -> 186
      251 -> 236
      252 -> 212
      253 -> 137
      254 -> 62
      else -> 39
    }
  }
}
