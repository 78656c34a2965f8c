/*
 * Tracks the users of a shared session and which user follows which, as reactive maps that other
 * code can observe. Registering a user fills three maps keyed by the same client value: the user
 * model, its properties and, through a flow set up at construction, a connectable wrapper whose
 * connected flag feeds the properties. The same registration ties the user's lifetime to a cleanup
 * that undoes all of this and drops every following that involves the user. Following is stored as
 * a follower-to-followed map with one hop of retargeting. The lookup and mutating methods first
 * call a dispatch-thread check that subclasses supply.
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

abstract class FollowMeManager(private val lifetime: Lifetime) {
  companion object {
    fun getInstance(project: Project): FollowMeManager = project.service()

    /**
     * Built once when the companion is initialised; decodeString reads its slots by index and
     * fills the decodedStrings cache beside it.
     */
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(33)

    private val LOG = Logger.getInstance(FollowMeManager::class.java)

    private fun connectableUserFor(user: RdUserModel): ConnectableUser =
      ConnectableUser(user, Property(true))

    private fun bindConnected(
      rdUserId: RdUserId,
      property: RdUserProperties,
      connectableUserLifetime: Lifetime,
      event: Map.Entry<ClientId, ConnectableUser>,
    ) {
      // Every connectable entry reaches this handler, so it leaves out any entry whose client
      // value differs from this RdUserId and binds only the user's own entry.
      val connectableUser = if (event.key.value == rdUserId.clientIdValue) event.value else return
      // The binding lasts only as long as the entry's lifetime, so removing the connectable user
      // stops updates to property.connected.
      connectableUser.connected.flowInto(connectableUserLifetime, property.connected)
    }

    private fun FollowMeManager.onUserTerminated(clientId: ClientId, newBucket: Int, rdUserId: RdUserId, userName: String) {
      val key = 81486855704661L.toInt()
      assertIsDispatchThread()
      assert(users.containsKey(clientId)) {
        decodeString(-1558815510 - -10180, -1558774399, key) + clientId.value
      }
      LOG.debug {
        decodeString(-1558815510 - -10179, -1558779050, key) + userName +
        decodeString(-1558815510 - -10178, 1558815510 - 28743, key) + clientId.value
      }
      // Frees the colour bucket taken in registerUser, so a later user can be given the same
      // colour.
      occupiedColorBuckets.remove(newBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(rdUserId)

      myFollowers.remove(clientId) // erase its own following
      // The snapshot from toList() lets the loop remove entries from the map it is reading.
      for ((who, whom) in followers.toList()) { // erase followings to its terminated user
        if (whom == clientId) {
          myFollowers.remove(who)
        }
      }
    }

    // Splits the packed blobs into length-prefixed segments and unmasks each of them
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(33)
      var count = 0
      var blob = ""
      var segmentLength = 8
      var seed = 114
      var offset = -1
      var secondBlob = false
      while (true) {
        offset++
        val chars = blob.substring(offset, offset + segmentLength).toCharArray()
        var index = 0
        do {
          val mask = when (index % 7) {
            0 -> 72
            1 -> 127
            2 -> 54
            3 -> 76
            4 -> 18
            5 -> 7
            else -> 72
          }
          // Each character is XORed with the seed combined with a mask that repeats every seven
          // positions.
          chars[index] = (chars[index].code xor (seed xor mask)).toChar()
          index++
        } while (index < chars.size)
        strings[count++] = String(chars).intern()
        offset += segmentLength
        if (offset < blob.length) {
          // After a segment comes one character whose code gives the length of the next segment.
          segmentLength = blob[offset].code
          continue
        }
        // The loop reads two blobs in turn, resetting the seed and the first segment length
        // between them, and stops after the second.
        if (secondBlob) break
        blob = ""
        segmentLength = '\r'.code
        seed = 95
        offset = -1
        secondBlob = true
      }
      return strings
    }

    // Resolves a packed string constant and caches the result
    private fun decodeString(id: Int, seed: Int, key: Int): String {
      // Both the decoded value and the packed value are read from the same index, so a given id
      // and key always resolve to the same slot.
      val index = (id xor key xor 0x14e6) and 0xffff
      if (decodedStrings[index] == null) {
        val chars = encodedStrings[index]!!.toCharArray()
        // The low byte of the first character picks a shift from this table, and the shift offsets
        // both starting masks.
        val shift = when (chars[0].code and 0xff) {
          0 -> 35; 1 -> 232; 2 -> 83; 3 -> 78; 4 -> 2; 5 -> 153; 6 -> 73; 7 -> 214
          8 -> 250; 9 -> 144; 10 -> 82; 11 -> 182; 12 -> 63; 13 -> 218; 14 -> 84; 15 -> 143
          16 -> 38; 17 -> 123; 18 -> 99; 19 -> 101; 20 -> 6; 21 -> 98; 22 -> 119; 23 -> 168
          24 -> 166; 25 -> 46; 26 -> 243; 27 -> 133; 28 -> 12; 29 -> 124; 30 -> 222; 31 -> 221
          32 -> 189; 33 -> 155; 34 -> 121; 35 -> 229; 36 -> 202; 37 -> 53; 38 -> 24; 39 -> 206
          40 -> 30; 41 -> 45; 42 -> 194; 43 -> 234; 44 -> 173; 45 -> 95; 46 -> 249; 47 -> 207
          48 -> 39; 49 -> 107; 50 -> 16; 51 -> 86; 52 -> 137; 53 -> 145; 54 -> 138; 55 -> 151
          56 -> 244; 57 -> 135; 58 -> 225; 59 -> 5; 60 -> 210; 61 -> 61; 62 -> 89; 63 -> 159
          64 -> 60; 65 -> 216; 66 -> 209; 67 -> 228; 68 -> 176; 69 -> 109; 70 -> 77; 71 -> 185
          72 -> 134; 73 -> 164; 74 -> 142; 75 -> 111; 76 -> 91; 77 -> 247; 78 -> 147; 79 -> 170
          80 -> 169; 81 -> 25; 82 -> 154; 83 -> 48; 84 -> 129; 85 -> 52; 86 -> 217; 87 -> 22
          88 -> 49; 89 -> 11; 90 -> 41; 91 -> 201; 92 -> 54; 93 -> 223; 94 -> 198; 95 -> 162
          96 -> 8; 97 -> 85; 98 -> 178; 99 -> 140; 100 -> 245; 101 -> 148; 102 -> 171; 103 -> 230
          104 -> 100; 105 -> 9; 106 -> 21; 107 -> 81; 108 -> 36; 109 -> 179; 110 -> 118; 111 -> 34
          112 -> 80; 113 -> 19; 114 -> 42; 115 -> 233; 116 -> 200; 117 -> 0; 118 -> 241; 119 -> 163
          120 -> 57; 121 -> 240; 122 -> 55; 123 -> 132; 124 -> 32; 125 -> 18; 126 -> 149; 127 -> 239
          128 -> 102; 129 -> 208; 130 -> 72; 131 -> 131; 132 -> 62; 133 -> 128; 134 -> 10; 135 -> 94
          136 -> 187; 137 -> 125; 138 -> 191; 139 -> 105; 140 -> 186; 141 -> 219; 142 -> 203; 143 -> 113
          144 -> 184; 145 -> 251; 146 -> 192; 147 -> 252; 148 -> 181; 149 -> 150; 150 -> 115; 151 -> 116
          152 -> 120; 153 -> 220; 154 -> 211; 155 -> 236; 156 -> 165; 157 -> 248; 158 -> 172; 159 -> 215
          160 -> 4; 161 -> 50; 162 -> 117; 163 -> 197; 164 -> 199; 165 -> 227; 166 -> 14; 167 -> 237
          168 -> 104; 169 -> 183; 170 -> 141; 171 -> 212; 172 -> 127; 173 -> 66; 174 -> 47; 175 -> 188
          176 -> 242; 177 -> 51; 178 -> 205; 179 -> 68; 180 -> 122; 181 -> 17; 182 -> 92; 183 -> 174
          184 -> 3; 185 -> 180; 186 -> 160; 187 -> 15; 188 -> 75; 189 -> 64; 190 -> 195; 191 -> 231
          192 -> 31; 193 -> 71; 194 -> 246; 195 -> 67; 196 -> 114; 197 -> 254; 198 -> 152; 199 -> 29
          200 -> 175; 201 -> 74; 202 -> 156; 203 -> 37; 204 -> 76; 205 -> 44; 206 -> 33; 207 -> 108
          208 -> 79; 209 -> 255; 210 -> 136; 211 -> 130; 212 -> 90; 213 -> 190; 214 -> 126; 215 -> 58
          216 -> 167; 217 -> 28; 218 -> 87; 219 -> 158; 220 -> 235; 221 -> 161; 222 -> 65; 223 -> 23
          224 -> 40; 225 -> 224; 226 -> 27; 227 -> 157; 228 -> 97; 229 -> 26; 230 -> 93; 231 -> 146
          232 -> 112; 233 -> 238; 234 -> 59; 235 -> 70; 236 -> 13; 237 -> 88; 238 -> 213; 239 -> 1
          240 -> 226; 241 -> 196; 242 -> 69; 243 -> 7; 244 -> 204; 245 -> 193; 246 -> 106; 247 -> 139
          248 -> 43; 249 -> 177; 250 -> 56; 251 -> 103; 252 -> 20; 253 -> 253; 254 -> 96; else -> 110
        }
        val mixed = seed xor key
        var evenMask = (mixed and 0xff) - shift
        // Subtracting the shift can go below zero, and adding 256 wraps it back into one byte: a
        // low byte of 10 with a shift of 40 gives -30, which becomes 226.
        if (evenMask < 0) {
          evenMask += 256
        }
        var oddMask = ((mixed and 0xffff) ushr 8) - shift
        if (oddMask < 0) {
          oddMask += 256
        }
        // Even and odd positions keep separate masks; after each character its mask is rotated
        // right by three bits within a byte and mixed with the character just produced, so every
        // position depends on those before it.
        for (position in chars.indices) {
          if (position % 2 == 0) {
            chars[position] = (chars[position].code xor evenMask).toChar()
            evenMask = (((evenMask ushr 3) or (evenMask shl 5)) xor chars[position].code) and 0xff
          }
          else {
            chars[position] = (chars[position].code xor oddMask).toChar()
            oddMask = (((oddMask ushr 3) or (oddMask shl 5)) xor chars[position].code) and 0xff
          }
        }
        // Caching means each slot is unpacked at most once, and later calls return the same
        // interned string.
        decodedStrings[index] = String(chars).intern()
      }
      return decodedStrings[index]!!
    }
  }

  private var nextId = 0

  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  val users: IViewableMap<ClientId, RdUserModel> get() = myUsers

  private val myFollowers = ViewableMap<ClientId, ClientId>()

  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() = myConnectableUsers
  /**
   * Copies the map on each read and keeps only users whose connected flag is currently true.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filter { it.value.connected.value }

  val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties

  val telephonyUsersCounter = OptProperty(0)

  val followers: IViewableMap<ClientId, ClientId> get() = myFollowers

  /**
   * Every user put into myUsers is mirrored into myConnectableUsers, wrapped with its connected
   * flag set to true, until the manager's lifetime ends.
   */
  init {
    myUsers.flowInto(lifetime, myConnectableUsers) { connectableUserFor(it) }
  }

  /**
   * Declared after the init block and therefore initialised after it, so the init block must not
   * use this list.
   */
  private val occupiedColorBuckets = mutableListOf<Int>()

  protected abstract fun assertIsDispatchThread()

  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  fun getUser(clientId: ClientId): RdUserModel {
    val key = 125759050809997L.toInt()
    assertIsDispatchThread()
    // Throws IllegalStateException for an unknown client, unlike the RdUserId overload below,
    // which returns null.
    return users[clientId]
           ?: error(decodeString(-1886579101, -1886568892, key) + clientId)
  }

  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    val key = 90552134784129L.toInt()
    assertIsDispatchThread()
    val rdUserId = RdUserId(clientId.value)
    return userProperties[rdUserId]
           ?: error(decodeString(1339273260 + 4161, 1339273260 + 20235, key) + clientId)
  }

  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    val key = 88198157959146L.toInt()
    assertIsDispatchThread()

    // Registering the same client twice is a caller error and is caught only when assertions are
    // enabled.
    assert(!users.containsKey(clientId)) { decodeString(1004520480 + 9960, -1004520480 - -4203, key) + clientId }

    val color: Int = run {
      // The bucket is chosen knowing which buckets are already taken and is then marked as taken
      // until the user's lifetime ends.
      val availableColor = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
      occupiedColorBuckets.add(availableColor)
      availableColor
    }

    val rdUserId = RdUserId(clientId.value)
    // The properties and their connectable binding are set up before the user is added, so the
    // wrapper that the add flows into connectableUsers is bound as soon as it appears.
    myUserProperties.put(rdUserId, RdUserProperties().apply {
      connectableUsers.view(lifetime) { uLt, entry ->
        bindConnected(rdUserId, this, uLt, entry)
      }
    })
    myUsers.put(clientId, RdUserModel(rdUserId, userName, color))
    LOG.debug {
      decodeString(1004520480 + 9961, -1004520480 - 5885, key) + userName +
      decodeString(1004520480 + 9962, 1004520480 - 10437, key) + clientId.value
    }
    // Cleanup runs when the user's lifetime ends, so the caller decides how long the user stays
    // registered.
    lifetime.onTermination {
      onUserTerminated(clientId, color, rdUserId, userName)
    }
  }

  fun registerFollower(who: ClientId, whom: ClientId) {
    val key = 119763196097827L.toInt()
    assertIsDispatchThread()
    assert(who != whom) { decodeString(-1966967490 - -11402, -1966967490 - -16347, key) + who }
    // Both lookups throw if either client is not registered, before anything in followers is
    // changed.
    val currentUser = getUser(who)
    val whomUser = getUser(whom)

    LOG.info(decodeString(-1966967490 - -11405, 1966967490 - 5319, key) + currentUser.name +
             decodeString(-1966967490 - -11404, -1966967490 - -17367, key) + who +
             decodeString(-1966967490 - -11415, 1966967490 - 14013, key) + whomUser.name +
             decodeString(-1966967490 - -11414, -1966967490 - -15487, key) + whom)

    // Example: B already follows C, and A asks to follow B; A is first stored as following B, then
    // changed to follow C, and onFollowingRetargeted gets C, A and B's model. If nobody is
    // following B, or B follows A, A keeps following B, which gives a full sync in the second
    // case. The redirect is a single hop and does not walk further along the chain.
    val occupiedBy = followers[whom]
    myFollowers[who] = whom
    if (occupiedBy == null || occupiedBy == who) return

    myFollowers[who] = occupiedBy
    onFollowingRetargeted(occupiedBy, who, whomUser)
  }

  fun unregisterFollower(who: ClientId) {
    val key = 18484371992534L.toInt()
    assertIsDispatchThread()
    // Throws for an unknown client, while removing a client that follows no one changes nothing.
    val currentUser = getUser(who)
    LOG.info(decodeString(-1167246557, 1167233796, key) + currentUser.name +
             decodeString(-1167246556, -1167228931, key) + who +
             decodeString(-1167246555, -1167232785, key))
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean = isFollowing(ClientId.localId, whom)

  fun isClientFollowingHost(who: ClientId): Boolean = isFollowing(who, ClientId.localId)

  /**
   * A client that follows no one maps to null, so the answer is false for any non-null whom.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean = followers[who] == whom

  /**
   * Both directions are stored only when registerFollower keeps a direct following because the
   * target already follows the caller.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean =
    isFollowing(user1, user2) && isFollowing(user2, user1)

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean =
    isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)

  /**
   * Scans every follower entry on each call, and the result lists the clients that follow whom
   * directly.
   */
  fun getFollowers(whom: ClientId) = followers.entries.filter { (_, w) -> w == whom }.map { (who, _) -> who }.toList()

  fun getFollowersWithoutHost(whom: ClientId) = getFollowers(whom).filter { it != ClientId.localId }.toList()

}
