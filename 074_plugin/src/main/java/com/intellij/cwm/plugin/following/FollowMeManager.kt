/*
 * Keeps a registry of session users keyed by ClientId, with their per-user properties, color
 * buckets and a map of who follows whom, all held in reactive maps that others can observe. Users
 * enter through registerUser, which picks a color bucket, builds the property and model objects
 * and ties their removal to the supplied lifetime. When that lifetime ends, every map entry for
 * the user is undone and any follow links pointing at the user are dropped. registerFollower and
 * unregisterFollower edit the follower map, collapsing a two-step chain into a direct link and
 * reporting it through a subclass hook. Most methods first call assertIsDispatchThread, so they
 * are meant to run on that one thread.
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
 * how long users are mirrored into connectableUsers.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {
  val users: IViewableMap<ClientId, RdUserModel> get() = myUsers
  val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() = myConnectableUsers
  /**
   * Builds a new snapshot on each call, keeping only entries whose connected property currently
   * holds true; later changes do not show up in a returned map.
   */
  val connectedUsers: Map<ClientId, ConnectableUser> get() = myConnectableUsers.toMap().filter { it.value.connected.value }
  val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties
  /**
   * Maps a follower to the user it follows; as a map key, each follower has at most one target,
   * while one user can be followed by many.
   */
  val followers: IViewableMap<ClientId, ClientId> get() = myFollowers

  private var nextId = 0

  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)


  /**
   * Holds the bucket of each currently registered user and is passed to the color calculation; as
   * a list it can hold a bucket twice, and remove drops one occurrence.
   */
  private val occupiedColorBuckets: MutableList<Int> = mutableListOf()
  init {
    // Mirrors additions and removals of myUsers into myConnectableUsers, wrapping each model in a
    // ConnectableUser whose connected flag starts out true.
    myUsers.flowInto(lifetime, myConnectableUsers) { ConnectableUser(it, Property(true)) }
  }

  /**
   * Assert the event dispatching thread.
   */
  protected abstract fun assertIsDispatchThread()

  /**
   * Called from registerFollower after a follower was redirected past an intermediate user:
   * transitiveFollowId is the new target, who is the follower, and whomUser is the user it first
   * asked to follow.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  /**
   * Initialize the initial host user.
   */
  protected fun initializeHostUser(lifetime: Lifetime) {
    // The host is registered under the local ClientId with the name from backend settings, and its
    // entries live as long as the passed lifetime.
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  /**
   * Register new user for [lifetime].
   */
  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    val seed = 23037244547412L.toInt()
    assertIsDispatchThread()
    // A duplicate ClientId is caught only when JVM assertions are enabled.
    assert(!users.containsKey(clientId)) {
      decryptString(-959956680 + -(-12354).toChar().code, -959956680 + -(-6576).toChar().code, seed) + clientId
    }

    // The bucket is computed before it joins the occupied list, and the same value is captured for
    // removal on termination.
    val bucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(bucket)

    val rdUserId = RdUserId(clientId.value)

    val rdUserProperties = RdUserProperties()
    connectableUsers.view(lifetime) { connectableUserLifetime, event ->
      if (event.key.value != rdUserId.clientIdValue) return@view
      event.value.connected.flowInto(connectableUserLifetime, rdUserProperties.connected)
    }
    // Properties are stored before the model, so code reacting to the new entry in users can
    // already look them up.
    myUserProperties[rdUserId] = rdUserProperties

    val rdUserModel = RdUserModel(
      rdUserId,
      userName,
      bucket
    )
    // This insertion triggers the flowInto from init, which creates the ConnectableUser that the
    // view above waits for.
    myUsers[clientId] = rdUserModel
    LOG.debug {
      decryptString(-959956680 + -(-12355).toChar().code, -959956680 + -(-3412).toChar().code, seed) + userName +
        decryptString(-959956680 + -(-12352).toChar().code, 959956680 + (-13615).toChar().code, seed) + clientId.value
    }

    // Cleanup runs when the registration lifetime ends and undoes each step of the setup above.
    lifetime.onTermination {
      val unregisterSeed = 53582395004792L.toInt()
      assertIsDispatchThread()
      assert(users.containsKey(clientId)) {
        decryptString(-1617010590 - -16109, -1617010590 - -17483, unregisterSeed) + clientId.value
      }
      LOG.debug {
        decryptString(-1617010590 - -16106, 1617010590 - 18881, unregisterSeed) + userName +
          decryptString(-1617010590 - -16107, -1617010590 - -13554, unregisterSeed) + clientId.value
      }

      occupiedColorBuckets.remove(bucket)
      myUsers.remove(clientId)
      myUserProperties.remove(rdUserId)
      myFollowers.remove(clientId)
      // toList takes a snapshot first, so the map is not changed while being iterated; with A->C
      // and B->C, removing C deletes both entries.
      followers.toList().forEach { (key, value) ->
        if (value == clientId) {
          myFollowers.remove(key)
        }
      }
    }
  }

  /**
   * Throws IllegalStateException through error when the ClientId is not registered; callers that
   * may pass an unknown id should check users first.
   */
  fun getUser(clientId: ClientId): RdUserModel {
    val seed = 49352412146294L.toInt()
    assertIsDispatchThread()
    return users[clientId]
      ?: error(decryptString(-1057079550 - -(-23726).toChar().code, 1057079550 - (-17915).toChar().code, seed) + clientId)
  }

  /**
   * Returns null for an unknown id instead of throwing.
   */
  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  /**
   * Builds the RdUserId from the raw ClientId value, the same way registerUser keys properties,
   * and throws when no entry exists.
   */
  @Deprecated(message = "Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    val seed = 34232501308322L.toInt()
    assertIsDispatchThread()
    return userProperties[RdUserId(clientId.value)]
      ?: error(decryptString(1612029930 - (-9112).toChar().code, -1612029930 - -(-7209).toChar().code, seed) + clientId)
  }

  /**
   * Example: with B->C stored, registerFollower(A, B) first stores A->B, finds C as B's target,
   * rewrites the entry to A->C and calls onFollowingRetargeted(C, A, model of B).
   */
  fun registerFollower(who: ClientId, whom: ClientId) {
    val seed = 77250110201496L.toInt()
    assertIsDispatchThread()
    assert(who != whom) {
      decryptString(828493470 - (-2081).toChar().code, -828362400 + -(-5010).toChar().code, seed) + who
    }

    // getUser throws for unknown ids, so both users must be registered before one can follow the
    // other.
    val userWho = getUser(who)
    val userWhom = getUser(whom)
    LOG.info(
      decryptString(828493470 - (-2078).toChar().code, -828362400 + -(-350).toChar().code, seed) + userWho.name +
        decryptString(828493470 - (-2079).toChar().code, 828493470 - (-1712).toChar().code, seed) + who +
        decryptString(828493470 - (-2052).toChar().code, 828362400 + (-17658).toChar().code, seed) + userWhom.name +
        decryptString(828493470 - (-2053).toChar().code, 828493470 - (-9060).toChar().code, seed) + whom
    )

    // Only one hop is collapsed: if C itself follows D, A ends up following C, not D.
    val transitiveFollow = followers[whom]
    myFollowers[who] = whom

    // If B follows A, A keeps A->B, so A is never made to follow itself.
    if (transitiveFollow == null || transitiveFollow == who) {
      return
    }
    // we have 'who -> whom -> transitiveFollow'
    // so change it to 'who -> transitiveFollow'
    myFollowers[who] =  transitiveFollow

    onFollowingRetargeted(transitiveFollow, who, userWhom)
  }

  /**
   * Throws through getUser for an unknown id; if who follows no one, the remove leaves the map
   * unchanged.
   */
  fun unregisterFollower(who: ClientId) {
    val seed = 24379655626349L.toInt()
    assertIsDispatchThread()
    val userWho = getUser(who)
    LOG.info(
      decryptString(1421323080 - (-11020).toChar().code, 1421192010 + (-1495).toChar().code, seed) + userWho.name +
        decryptString(1421323080 - (-11019).toChar().code, -1421323080 - -(-14629).toChar().code, seed) + who +
        decryptString(1421323080 - (-11018).toChar().code, 1421192010 + (-1136).toChar().code, seed)
    )
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean = isFollowing(who = ClientId.localId, whom)

  fun isClientFollowingHost(who: ClientId): Boolean = isFollowing(who, whom = ClientId.localId)

  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    return followers[who] == whom
  }

  /**
   * True only when one user directly follows the other; a chain through a third user does not
   * count.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) || isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    return isFollowing(ClientId.localId, client) || isFollowing(client, ClientId.localId)
  }

  /**
   * Returns list of followers.
   */
  fun getFollowers(whom: ClientId): List<ClientId> = followers.entries.filter { (_, v) -> v == whom }.map { it.key }.toList()

  /**
   * Returns list of followers except the host.
   */
  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> = getFollowers(whom).filter { it != ClientId.localId }.toList()

  companion object {
    // Resolves the project-level service, so the concrete subclass comes from service
    // registration.
    fun getInstance(project: Project): FollowMeManager {
      return project.service()
    }

    // Filled once when the companion initializes; decryptedStrings caches decoded entries by slot,
    // and both arrays have 33 entries.
    private val encryptedStrings: Array<String?> = decodeStringTable()
    private val decryptedStrings = arrayOfNulls<String>(33)

    private val LOG: Logger = Logger.getInstance(FollowMeManager::class.java)

    /**
     * Builds the encoded string table from its chunked, xor-masked form.
     */
    private fun decodeStringTable(): Array<String?> {
      val table = arrayOfNulls<String>(33)
      var index = 0
      var data = ""
      var length = data.length
      var chunkLength = 8
      var key = 85
      var position = -1
      var lastSegment = false
      // Reads data as a run of chunks; after each chunk, the character just past it gives the next
      // chunk's length.
      while (true) {
        position++
        val chars = data.substring(position, position + chunkLength).toCharArray()
        for (i in chars.indices) {
          // Each character is xored with key xor a mask chosen by its position in the chunk,
          // cycling through seven values.
          val mask = when (i % 7) {
            0 -> 82
            1 -> 40
            2 -> 52
            3 -> 22
            4 -> 16
            5 -> 60
            else -> 77
          }
          chars[i] = (chars[i].code xor (key xor mask)).toChar()
        }
        table[index++] = String(chars).intern()
        position += chunkLength
        if (position < length) {
          chunkLength = data[position].code
          continue
        }
        // When the first segment is used up, the loop switches once to a second segment with its
        // own key and starting length, then stops.
        if (lastSegment) break
        data = ""
        length = data.length
        chunkLength = 13
        position = -1
        key = 42
        lastSegment = true
      }
      return table
    }

    /**
     * Decodes and caches an entry of the string table.
     */
    private fun decryptString(id: Int, salt: Int, seed: Int): String {
      // The slot comes from id xor seed xor a constant, kept to 16 bits, and must fall within the
      // 33-entry tables.
      val slot = (id xor seed xor 0x482a) and 0xffff
      if (decryptedStrings[slot] == null) {
        val chars = encryptedStrings[slot]!!.toCharArray()
        // The low byte of the first stored character selects a shift from a fixed 256-way lookup.
        val shift = when (chars[0].code and 0xff) {
          0 -> 239; 1 -> 210; 2 -> 213; 3 -> 134; 4 -> 254; 5 -> 217; 6 -> 52; 7 -> 6
          8 -> 16; 9 -> 197; 10 -> 204; 11 -> 111; 12 -> 163; 13 -> 232; 14 -> 26; 15 -> 7
          16 -> 41; 17 -> 160; 18 -> 27; 19 -> 150; 20 -> 83; 21 -> 165; 22 -> 212; 23 -> 162
          24 -> 35; 25 -> 226; 26 -> 101; 27 -> 51; 28 -> 103; 29 -> 137; 30 -> 174; 31 -> 211
          32 -> 62; 33 -> 98; 34 -> 187; 35 -> 161; 36 -> 19; 37 -> 39; 38 -> 118; 39 -> 170
          40 -> 15; 41 -> 189; 42 -> 11; 43 -> 253; 44 -> 24; 45 -> 36; 46 -> 248; 47 -> 185
          48 -> 114; 49 -> 56; 50 -> 71; 51 -> 42; 52 -> 222; 53 -> 20; 54 -> 127; 55 -> 138
          56 -> 13; 57 -> 249; 58 -> 2; 59 -> 45; 60 -> 171; 61 -> 66; 62 -> 0; 63 -> 73
          64 -> 87; 65 -> 108; 66 -> 110; 67 -> 154; 68 -> 243; 69 -> 1; 70 -> 180; 71 -> 173
          72 -> 179; 73 -> 94; 74 -> 164; 75 -> 107; 76 -> 208; 77 -> 72; 78 -> 75; 79 -> 143
          80 -> 235; 81 -> 80; 82 -> 120; 83 -> 136; 84 -> 168; 85 -> 153; 86 -> 251; 87 -> 79
          88 -> 247; 89 -> 81; 90 -> 241; 91 -> 55; 92 -> 82; 93 -> 132; 94 -> 89; 95 -> 122
          96 -> 207; 97 -> 28; 98 -> 88; 99 -> 100; 100 -> 60; 101 -> 140; 102 -> 29; 103 -> 236
          104 -> 69; 105 -> 206; 106 -> 5; 107 -> 95; 108 -> 57; 109 -> 12; 110 -> 233; 111 -> 117
          112 -> 225; 113 -> 96; 114 -> 237; 115 -> 214; 116 -> 99; 117 -> 116; 118 -> 223; 119 -> 198
          120 -> 106; 121 -> 169; 122 -> 4; 123 -> 250; 124 -> 240; 125 -> 133; 126 -> 84; 127 -> 194
          128 -> 149; 129 -> 104; 130 -> 229; 131 -> 49; 132 -> 48; 133 -> 190; 134 -> 76; 135 -> 183
          136 -> 221; 137 -> 193; 138 -> 33; 139 -> 53; 140 -> 224; 141 -> 67; 142 -> 188; 143 -> 119
          144 -> 155; 145 -> 85; 146 -> 196; 147 -> 202; 148 -> 34; 149 -> 64; 150 -> 109; 151 -> 242
          152 -> 234; 153 -> 23; 154 -> 231; 155 -> 37; 156 -> 128; 157 -> 86; 158 -> 97; 159 -> 123
          160 -> 201; 161 -> 228; 162 -> 220; 163 -> 77; 164 -> 142; 165 -> 10; 166 -> 191; 167 -> 218
          168 -> 182; 169 -> 44; 170 -> 92; 171 -> 30; 172 -> 219; 173 -> 246; 174 -> 40; 175 -> 186
          176 -> 115; 177 -> 63; 178 -> 90; 179 -> 146; 180 -> 126; 181 -> 68; 182 -> 139; 183 -> 38
          184 -> 141; 185 -> 176; 186 -> 113; 187 -> 238; 188 -> 22; 189 -> 145; 190 -> 112; 191 -> 199
          192 -> 46; 193 -> 78; 194 -> 14; 195 -> 203; 196 -> 8; 197 -> 124; 198 -> 230; 199 -> 159
          200 -> 61; 201 -> 43; 202 -> 9; 203 -> 65; 204 -> 181; 205 -> 47; 206 -> 151; 207 -> 93
          208 -> 244; 209 -> 105; 210 -> 184; 211 -> 156; 212 -> 3; 213 -> 21; 214 -> 192; 215 -> 144
          216 -> 177; 217 -> 147; 218 -> 227; 219 -> 135; 220 -> 167; 221 -> 102; 222 -> 17; 223 -> 195
          224 -> 130; 225 -> 205; 226 -> 166; 227 -> 125; 228 -> 31; 229 -> 74; 230 -> 255; 231 -> 121
          232 -> 50; 233 -> 59; 234 -> 54; 235 -> 131; 236 -> 70; 237 -> 215; 238 -> 245; 239 -> 152
          240 -> 58; 241 -> 157; 242 -> 200; 243 -> 172; 244 -> 209; 245 -> 178; 246 -> 18; 247 -> 216
          248 -> 175; 249 -> 32; 250 -> 148; 251 -> 129; 252 -> 252; 253 -> 158; 254 -> 91
          else -> 25
        }
        // salt xor seed yields two starting keys, the low byte for even positions and the next
        // byte for odd ones; each is reduced by shift and wrapped into 0..255.
        val mixed = salt xor seed
        var evenKey = (mixed and 0xff) - shift
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - shift
        if (oddKey < 0) {
          oddKey += 256
        }
        // Each character is xored with the key for its parity, and that key is then rotated right
        // by three bits within a byte and xored with the decoded character, so each output depends
        // on every earlier character of the same parity.
        for (i in chars.indices) {
          if (i % 2 == 0) {
            chars[i] = (chars[i].code xor evenKey).toChar()
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
          } else {
            chars[i] = (chars[i].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
          }
        }
        // The result is cached, so later calls for the same slot return it without decoding again,
        // whatever salt they pass.
        decryptedStrings[slot] = String(chars).intern()
      }
      return decryptedStrings[slot]!!
    }
  }
}
