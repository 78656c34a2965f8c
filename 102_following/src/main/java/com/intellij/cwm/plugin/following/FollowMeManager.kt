/*
 * Tracks the users of a shared session, the reactive properties of each, a colour bucket per user,
 * and a map from each follower to the user it follows. Users come in through registerUser, which
 * picks a colour, creates the model and properties, and binds the user's connected flag. Teardown
 * is tied to the lifetime passed in, which removes the user and every follow link that points at
 * it. registerFollower redirects a new follower one hop to the target's own leader. Subclasses
 * supply the dispatch-thread check and the retarget callback; log and assertion texts come from a
 * table that is unpacked once and decoded on first use.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.cwm.plugin.options.LobbyServerConfiguration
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

@Suppress("ALL")
abstract class FollowMeManager(private val lifetime: Lifetime) {
  /**
   * Static state shared by every instance: a replaceable configuration array and the packed and
   * decoded message tables.
   */
  companion object {
    /**
     * Starts as two null slots; setConfigurations can replace the whole array, including with
     * null.
     */
    private var configurations: Array<LobbyServerConfiguration?>? = arrayOfNulls<LobbyServerConfiguration>(2)
    /**
     * Filled in order by the init block below; decodeString reads entries from it by slot.
     */
    private val strings: Array<String?> = arrayOfNulls<String?>(33)

    // Unpacks the string table from two blobs of length-prefixed chunks, each chunk xor-masked with the blob's key.
    init {
      var count = 0
      var blob = ""
      var blobLength = blob.length
      // The first chunk has a fixed length; after that, each chunk's length is read from the
      // character just before it.
      var chunkLength = 8
      var key = 48
      // Starts at -1 so that the increment at the loop top lands on index 0 for the first chunk
      // and skips the length character for later ones.
      var position = -1
      var lastBlob = false
      while (true) {
        position++
        val chunk: CharArray = blob.substring(position, position + chunkLength).toCharArray()
        var index = 0
        do {
          // The per-character mask repeats every 7 positions and is combined with the blob-wide
          // key before the xor.
          val mask: Int = when (index % 7) {
            0 -> 5
            1 -> 17
            2 -> 105
            3 -> 99
            4 -> 8
            5 -> 15
            else -> 41
          }
          chunk[index] = (chunk[index].code xor (key xor mask)).toChar()
          index++
        } while (index < chunk.size)
        strings[count++] = String(chunk).intern()
        position += chunkLength
        // If characters remain, the one at position is the next chunk's length and is consumed by
        // the next position++.
        if (position < blobLength) {
          chunkLength = blob[position].code
          continue
        }
        // Only two blobs are processed: after the second one the loop ends.
        if (lastBlob) {
          break
        }
        // Switches to the second blob with its own first-chunk length and key, and resets position
        // so the same loop handles it.
        blob = ""
        blobLength = blob.length
        chunkLength = 13
        key = 126
        position = -1
        lastBlob = true
      }
    }

    /**
     * Cache parallel to strings, so that each slot is decoded at most once.
     */
    private val decodedStrings: Array<String?> = arrayOfNulls<String?>(33)
    private val LOG: Logger = Logger.getInstance(FollowMeManager::class.java)

    /**
     * Resolves the project-level service registered for this type, which has to be a concrete
     * subclass.
     */
    fun getInstance(project: Project): FollowMeManager {
      return project.service<FollowMeManager>()
    }
    
    /**
     * Writes the shared static field, so the change is seen by every manager in the process.
     */
    @JvmStatic
    fun setConfigurations(configurations: Array<LobbyServerConfiguration?>?) {
      this.configurations = configurations
    }
    
    @JvmStatic
    fun getConfigurations(): Array<LobbyServerConfiguration?>? {
      return configurations
    }
    
    // Decodes one entry of the string table on first use and caches it.
    private fun decodeString(indexSeed: Int, keySeed: Int, seed: Int): String {
      // Infix operators here apply left to right: the seeds are xored with a constant and masked
      // to 16 bits, and the result must fall within the 33 slots.
      val slot: Int = indexSeed xor seed xor 26616 and 0xffff
      // Decoding happens only on the first request for a slot; later calls return the cached
      // string.
      if (decodedStrings[slot] == null) {
        val chars: CharArray = strings[slot]!!.toCharArray()
        val shift: Int
        // The low byte of the still-encoded first character picks one of 256 starting offsets. The
        // else branch covers 255, since the mask keeps the value in 0..255.
        when (chars[0].code and 0xff) {
          0 -> shift = 163
          1 -> shift = 72
          2 -> shift = 101
          3 -> shift = 128
          4 -> shift = 23
          5 -> shift = 42
          6 -> shift = 162
          7 -> shift = 197
          8 -> shift = 255
          9 -> shift = 88
          10 -> shift = 195
          11 -> shift = 216
          12 -> shift = 11
          13 -> shift = 13
          14 -> shift = 119
          15 -> shift = 212
          16 -> shift = 194
          17 -> shift = 203
          18 -> shift = 139
          19 -> shift = 123
          20 -> shift = 219
          21 -> shift = 111
          22 -> shift = 140
          23 -> shift = 69
          24 -> shift = 148
          25 -> shift = 208
          26 -> shift = 57
          27 -> shift = 50
          28 -> shift = 237
          29 -> shift = 187
          30 -> shift = 134
          31 -> shift = 150
          32 -> shift = 39
          33 -> shift = 55
          34 -> shift = 223
          35 -> shift = 248
          36 -> shift = 230
          37 -> shift = 66
          38 -> shift = 73
          39 -> shift = 252
          40 -> shift = 8
          41 -> shift = 61
          42 -> shift = 41
          43 -> shift = 62
          44 -> shift = 127
          45 -> shift = 114
          46 -> shift = 90
          47 -> shift = 93
          48 -> shift = 180
          49 -> shift = 14
          50 -> shift = 247
          51 -> shift = 113
          52 -> shift = 59
          53 -> shift = 215
          54 -> shift = 58
          55 -> shift = 200
          56 -> shift = 146
          57 -> shift = 238
          58 -> shift = 226
          59 -> shift = 253
          60 -> shift = 43
          61 -> shift = 15
          62 -> shift = 129
          63 -> shift = 75
          64 -> shift = 192
          65 -> shift = 193
          66 -> shift = 246
          67 -> shift = 86
          68 -> shift = 34
          69 -> shift = 89
          70 -> shift = 38
          71 -> shift = 116
          72 -> shift = 98
          73 -> shift = 173
          74 -> shift = 159
          75 -> shift = 77
          76 -> shift = 96
          77 -> shift = 182
          78 -> shift = 130
          79 -> shift = 166
          80 -> shift = 205
          81 -> shift = 190
          82 -> shift = 151
          83 -> shift = 201
          84 -> shift = 18
          85 -> shift = 227
          86 -> shift = 26
          87 -> shift = 76
          88 -> shift = 37
          89 -> shift = 54
          90 -> shift = 176
          91 -> shift = 156
          92 -> shift = 172
          93 -> shift = 99
          94 -> shift = 17
          95 -> shift = 85
          96 -> shift = 236
          97 -> shift = 131
          98 -> shift = 84
          99 -> shift = 228
          100 -> shift = 19
          101 -> shift = 136
          102 -> shift = 22
          103 -> shift = 21
          104 -> shift = 239
          105 -> shift = 64
          106 -> shift = 174
          107 -> shift = 209
          108 -> shift = 83
          109 -> shift = 251
          110 -> shift = 175
          111 -> shift = 47
          112 -> shift = 70
          113 -> shift = 109
          114 -> shift = 20
          115 -> shift = 229
          116 -> shift = 49
          117 -> shift = 28
          118 -> shift = 79
          119 -> shift = 6
          120 -> shift = 53
          121 -> shift = 1
          122 -> shift = 9
          123 -> shift = 97
          124 -> shift = 202
          125 -> shift = 124
          126 -> shift = 143
          127 -> shift = 165
          128 -> shift = 4
          129 -> shift = 224
          130 -> shift = 81
          131 -> shift = 24
          132 -> shift = 122
          133 -> shift = 171
          134 -> shift = 102
          135 -> shift = 186
          136 -> shift = 56
          137 -> shift = 106
          138 -> shift = 125
          139 -> shift = 244
          140 -> shift = 170
          141 -> shift = 132
          142 -> shift = 168
          143 -> shift = 217
          144 -> shift = 211
          145 -> shift = 110
          146 -> shift = 234
          147 -> shift = 235
          148 -> shift = 177
          149 -> shift = 155
          150 -> shift = 232
          151 -> shift = 82
          152 -> shift = 196
          153 -> shift = 30
          154 -> shift = 243
          155 -> shift = 31
          156 -> shift = 36
          157 -> shift = 233
          158 -> shift = 48
          159 -> shift = 183
          160 -> shift = 189
          161 -> shift = 52
          162 -> shift = 100
          163 -> shift = 92
          164 -> shift = 16
          165 -> shift = 185
          166 -> shift = 120
          167 -> shift = 213
          168 -> shift = 3
          169 -> shift = 167
          170 -> shift = 35
          171 -> shift = 145
          172 -> shift = 32
          173 -> shift = 5
          174 -> shift = 188
          175 -> shift = 95
          176 -> shift = 221
          177 -> shift = 0
          178 -> shift = 104
          179 -> shift = 117
          180 -> shift = 51
          181 -> shift = 218
          182 -> shift = 147
          183 -> shift = 108
          184 -> shift = 184
          185 -> shift = 220
          186 -> shift = 199
          187 -> shift = 181
          188 -> shift = 67
          189 -> shift = 154
          190 -> shift = 204
          191 -> shift = 149
          192 -> shift = 29
          193 -> shift = 152
          194 -> shift = 7
          195 -> shift = 198
          196 -> shift = 63
          197 -> shift = 103
          198 -> shift = 74
          199 -> shift = 249
          200 -> shift = 245
          201 -> shift = 179
          202 -> shift = 241
          203 -> shift = 65
          204 -> shift = 46
          205 -> shift = 142
          206 -> shift = 71
          207 -> shift = 45
          208 -> shift = 12
          209 -> shift = 112
          210 -> shift = 240
          211 -> shift = 60
          212 -> shift = 169
          213 -> shift = 80
          214 -> shift = 250
          215 -> shift = 2
          216 -> shift = 225
          217 -> shift = 121
          218 -> shift = 33
          219 -> shift = 87
          220 -> shift = 157
          221 -> shift = 242
          222 -> shift = 254
          223 -> shift = 107
          224 -> shift = 164
          225 -> shift = 158
          226 -> shift = 138
          227 -> shift = 40
          228 -> shift = 231
          229 -> shift = 135
          230 -> shift = 207
          231 -> shift = 206
          232 -> shift = 210
          233 -> shift = 118
          234 -> shift = 137
          235 -> shift = 160
          236 -> shift = 178
          237 -> shift = 153
          238 -> shift = 10
          239 -> shift = 94
          240 -> shift = 78
          241 -> shift = 27
          242 -> shift = 161
          243 -> shift = 144
          244 -> shift = 115
          245 -> shift = 141
          246 -> shift = 91
          247 -> shift = 126
          248 -> shift = 133
          249 -> shift = 191
          250 -> shift = 68
          251 -> shift = 25
          252 -> shift = 105
          253 -> shift = 214
          254 -> shift = 44
          else -> shift = 222
        }
        // Both operands are in 0..255, so the difference is in -255..255, and one +256 brings it
        // back into byte range. For example, 10 - 200 = -190 becomes 66.
        var evenKey: Int = ((keySeed xor seed) and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        // Read left to right, this takes bits 8 to 15 of keySeed xor seed, so the odd-position key
        // comes from the second byte.
        var oddKey: Int = (keySeed xor seed and 0xffff ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        var position: Int = 0
        while (position < chars.size) {
          val c: Char = chars[position]
          // Even and odd positions use separate rolling keys. After each character, its key is
          // rotated within a byte and mixed with the decoded character, so every output character
          // depends on the ones before it in the same lane.
          if (position % 2 == 0) {
            chars[position] = (c.code xor evenKey).toChar()
            evenKey = evenKey shl 5 or (evenKey ushr 3) xor chars[position].code and 0xff
          } else  {
            chars[position] = (c.code xor oddKey).toChar()
            oddKey = oddKey shl 5 or (oddKey ushr 3) xor chars[position].code and 0xff
          }
          ++position
        }
        // Stored interned, so repeated lookups return the same instance.
        decodedStrings[slot] = String(chars).intern()
      }
      return decodedStrings[slot]!!
    }
  }
  
  /**
   * Called first by the mutators and lookups below. The isFollowing family and getFollowers do not
   * call it.
   */
  protected abstract fun assertIsDispatchThread()
  private var nextId: Int = 0
  /**
   * Backing map for users; every entry added here also appears in myConnectableUsers through the
   * flow set up in init.
   */
  private val myUsers: ViewableMap<ClientId, RdUserModel> = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties: ViewableMap<RdUserId, RdUserProperties> = ViewableMap<RdUserId, RdUserProperties>()
  /**
   * Maps a follower to the user it follows, so each user follows at most one other user.
   */
  private val myFollowers: ViewableMap<ClientId, ClientId> = ViewableMap<ClientId, ClientId>()
  private val myConnectableUsers: ViewableMap<ClientId, ConnectableUser> = ViewableMap<ClientId, ConnectableUser>()
  /**
   * Exposed counter that starts at 0 and is not changed anywhere in this class.
   */
  val telephonyUsersCounter: OptProperty<Int> = OptProperty<Int>(0)

  init {
    // Mirrors myUsers into myConnectableUsers for the manager's lifetime. Each user is wrapped
    // with connected initially true, and entries are removed when the user is removed.
    myUsers.flowInto(lifetime, myConnectableUsers) { user: RdUserModel -> ConnectableUser(user, Property(true)) }
  }

  /**
   * A list rather than a set; on teardown, remove drops a single occurrence of the user's bucket
   * value.
   */
  private val occupiedColorBuckets: MutableList<Int> = ArrayList<Int>()

  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  /**
   * A fresh snapshot filtered on the current connected value; it does not update later.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filter { it.value.connected.value }

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers

  /**
   * Invoked when registerFollower redirects who away from whomUser to transitiveFollowId, the user
   * whomUser itself follows.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)
  /**
   * Registers the local client under the host name, with cleanup tied to the given lifetime.
   */
  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }
  
  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    assertIsDispatchThread()
    // Plain assert, so the duplicate check runs only when JVM assertions are enabled.
    assert(!myUsers.contains(clientId)) { decodeString(-860459664, 860486670, 17355102358156L.toInt()) + clientId }
    // The bucket is computed against the buckets already taken and is reserved at once, so later
    // users see it as occupied.
    val newBucket: Int = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(newBucket)
    val id: RdUserId = RdUserId(clientId.value)
    val properties: RdUserProperties = RdUserProperties()
    // Subscribes before myUsers.put further down, so the add event for this user's ConnectableUser
    // is caught. Its connected flag then flows into properties.connected until that entry or the
    // given lifetime ends.
    connectableUsers.view(lifetime) { connectableUserLifetime: Lifetime, event: Map.Entry<ClientId, ConnectableUser> ->
      if (event.key.value == id.clientIdValue) {
        event.value.connected.flowInto(connectableUserLifetime, properties.connected)
      }
    }
    // Properties are stored before the user model, so code reacting to the users map addition can
    // already look them up.
    myUserProperties.put(id, properties)
    val user: RdUserModel = RdUserModel(id, userName, newBucket)
    myUsers.put(clientId, user)
    // The check avoids decoding and concatenating the message when debug logging is off.
    if (LOG.isDebugEnabled) {
      LOG.debug(decodeString(-860459663, -860469614, 17355102358156L.toInt()) + userName + decodeString(-860459662, 860473842, 17355102358156L.toInt()) + clientId.value, null as Throwable?)
    }
    // Undoes registration when the caller's lifetime ends: it frees the bucket, removes the model
    // and properties, and drops every follow link from or to this user.
    lifetime.onTermination {
      assertIsDispatchThread()
      assert(users.containsKey(clientId)) { decodeString(1573067361, -1573080272, 53830398213508L.toInt()) + clientId.value }
      if (LOG.isDebugEnabled) {
        LOG.debug(decodeString(1573067362, 1573088450, 53830398213508L.toInt()) + userName + decodeString(1573067363, -1573085718, 53830398213508L.toInt()) + clientId.value, null as Throwable?)
      }
      occupiedColorBuckets.remove(newBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(id)
      myFollowers.remove(clientId)
      // Iterates over a copy so that entries can be removed from myFollowers during the loop.
      for ((key: ClientId, value: ClientId) in followers.toList()) {
        if (value == clientId) {
          myFollowers.remove(key)
        }
      }
    }
  }
  
  /**
   * Throws IllegalStateException for an unregistered client instead of returning null.
   */
  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    return users[clientId] ?: throw IllegalStateException(decodeString(-2092830123, 2092849760, 109248990254501L.toInt()) + clientId)
  }
  
  /**
   * Returns null for an unknown id, unlike the deprecated ClientId overload.
   */
  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }
  
  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()
    return userProperties[RdUserId(clientId.value)] ?: throw IllegalStateException(decodeString(-454001858, -454004114, 107270649158860L.toInt()) + clientId)
  }
  
  /**
   * If whom already follows someone, who is redirected to that leader. For example, with C
   * following A, registerFollower(B, C) stores B to C, then B to A, and calls
   * onFollowingRetargeted(A, B, C's model). If C follows B, the leader equals who, so B to C is
   * kept and the two follow each other.
   */
  fun registerFollower(who: ClientId, whom: ClientId) {
    assertIsDispatchThread()
    assert(who != whom) { decodeString(723531729, 723539979, 95907343257636L.toInt()) + who }
    // Both users must already be registered, otherwise getUser throws before any map change.
    val whoUser: RdUserModel = getUser(who)
    val whomUser: RdUserModel = getUser(whom)
    LOG.info(decodeString(723531730, 723536403, 95907343257636L.toInt()) + whoUser.name + decodeString(723531731, 723528667, 95907343257636L.toInt()) + who + decodeString(723531724, -723519719, 95907343257636L.toInt()) + whomUser.name + decodeString(723531725, 723524672, 95907343257636L.toInt()) + whom)
    val currentLeader: ClientId? = followers.get(whom)
    // Listeners on followers may see two updates for who: this put and, if the call is redirected,
    // the replacement below.
    myFollowers.put(who, whom)
    if (currentLeader == null) {
      return
    }
    if (currentLeader == who) {
      return
    }
    myFollowers.put(who, currentLeader)
    onFollowingRetargeted(currentLeader, who, whomUser)
  }
  
  /**
   * Removes only who's own link; users who follow who keep following it.
   */
  fun unregisterFollower(who: ClientId) {
    assertIsDispatchThread()
    val whoUser: RdUserModel = getUser(who)
    LOG.info(decodeString(-371562204, 371570257, 9727729340111L.toInt()) + whoUser.name + decodeString(-371562205, -371573111, 9727729340111L.toInt()) + who + decodeString(-371562206, -371563343, 9727729340111L.toInt()))
    myFollowers.remove(who)
  }
  
  fun isHostFollowingClient(whom: ClientId): Boolean = isFollowing(ClientId.localId, whom)
  fun isClientFollowingHost(who: ClientId): Boolean = isFollowing(who, ClientId.localId)
  /**
   * Checks a direct link only; a follower of a follower does not count.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean = followers[who] == whom
  /**
   * True only when each of the two users directly follows the other.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    if (!isFollowing(user1, user2)) {
      return false
    }
    return isFollowing(user2, user1)
  }
  
  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    if (!isFollowing(ClientId.localId, client)) {
      return false
    }
    return isFollowing(client, ClientId.localId)
  }
  
  /**
   * Scans every link for direct followers of whom; the result is a snapshot list.
   */
  fun getFollowers(whom: ClientId): List<ClientId> = followers.entries.filter {
    it.value == whom
  }.map {
    it.key
  }.toList()
  
  /**
   * Same as getFollowers, minus the local host client.
   */
  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> = getFollowers(whom).filter { it != ClientId.localId }.toList()
}
