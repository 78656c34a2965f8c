/*
 * Keeps the users of a shared session, their properties and colors, and which user follows which.
 * Every public mutator first calls assertIsDispatchThread. registerUser fills users,
 * userProperties and occupiedColorBuckets, and the lifetime passed to it later removes all three
 * plus any follow links to or from that user. The init block mirrors users into connectableUsers,
 * so each registered user also appears there with connected starting true, and a view pipes that
 * flag into the user's properties. registerFollower and unregisterFollower edit followers, which
 * the isFollowing family and getFollowers only read.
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
 * Subclasses supply the thread check and the reaction to a redirected follow; the constructor
 * lifetime bounds how long users are mirrored into connectableUsers.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {

  private var nextId: Int = 0

  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  /**
   * Maps a follower to its target, so each follower has at most one target while a target may have
   * many followers.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()

  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()

  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  /**
   * Builds a new map on every read from a copy of myConnectableUsers, keeping entries whose
   * connected value is true; later changes do not show up in a returned map.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() {
      val result = mutableMapOf<ClientId, ConnectableUser>()
      for ((id, connectableUser) in myConnectableUsers.toMap()) {
        if (connectableUser.connected.value) {
          result[id] = connectableUser
        }
      }
      return result
    }

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers
  /**
   * One entry is added per registration and one occurrence removed on termination, so two users
   * holding equal buckets stay counted correctly.
   */
  private val occupiedColorBuckets: MutableList<Int> = mutableListOf()

  init {
    // For as long as lifetime lasts, each model added to myUsers yields a ConnectableUser wrapping
    // it with connected true, and removals from myUsers are carried over.
    myUsers.flowInto(lifetime, myConnectableUsers) {
      ConnectableUser(it, Property(true))
    }
  }

  protected abstract fun assertIsDispatchThread()

  /**
   * The lifetime passed here decides when the local client's entry is torn down.
   */
  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  /**
   * The view on connectableUsers is attached before the model enters myUsers, so the
   * ConnectableUser that the init mirror creates for this client is seen by it and starts feeding
   * userProperties.connected. Duplicate registration is caught only by the assert.
   */
  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    val stringKey = 95946443832571L.toInt()
    assertIsDispatchThread()

    assert(clientId !in users) { decryptString(-1169395612, 1169412115, stringKey) + clientId }
    // The bucket is picked with the buckets already held in view and recorded at once, so the next
    // registration treats it as occupied.
    val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets).also {
      occupiedColorBuckets += it
    }

    // RdUserId holds the same value as the ClientId, which is how the view below and the
    // deprecated getUserProperties overload relate the two key types.
    val rdUserId = RdUserId(clientId.value)
    val userProperties = RdUserProperties()

    // The per-entry lifetime ends when the entry leaves connectableUsers, which stops the flow
    // into userProperties.
    connectableUsers.view(lifetime) { connectableUserLifetime, (clientId, connectableUser) ->
      if (clientId.value == rdUserId.clientIdValue) {
        connectableUser.connected.flowInto(connectableUserLifetime, userProperties.connected)
      }
    }
    myUserProperties[rdUserId] = userProperties

    val rdUser = RdUserModel(rdUserId, userName, colorBucket)
    myUsers[clientId] = rdUser

    LOG.info(decryptString(-1169395611, -1169405291, stringKey) + userName +
             decryptString(-1169395610, -1169422872, stringKey) + clientId.value)

    // Teardown expects the user to still be present. Removing the model also removes the mirrored
    // ConnectableUser through the init flow.
    lifetime.onTermination {
      val terminationKey = 60604318798553L.toInt()
      assertIsDispatchThread()

      assert(clientId in users) { decryptString(1964711519, -1964724229, terminationKey) + clientId.value }

      LOG.info(decryptString(1964711516, -1964708791, terminationKey) + userName +
               decryptString(1964711517, 1964728380, terminationKey) + clientId.value)

      occupiedColorBuckets.remove(colorBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(rdUserId)

      // Drops the departing user's own link, then every link pointing at it; iterating a copy lets
      // the map change inside the loop. With {A→C, B→C, C→D}, removing C leaves an empty map.
      myFollowers.remove(clientId)
      for ((who, whom) in followers.toList()) {
        if (whom == clientId) {
          myFollowers.remove(who)
        }
      }
    }
  }

  /**
   * Throws IllegalStateException for an unknown id, unlike the RdUserId overload of
   * getUserProperties, which returns null.
   */
  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()

    return users[clientId] ?: error(decryptString(-18799521, 18788909, 45213139527884L.toInt()) + clientId)
  }

  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()

    return userProperties[rdUserId]
  }

  @Deprecated(message = "Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()

    return userProperties[RdUserId(clientId.value)]
           ?: error(decryptString(-1384645039, -1384658230, 71684388827840L.toInt()) + clientId)
  }

  /**
   * Both users must be registered, because getUser throws otherwise. Chains are shortened by one
   * hop: with {B→C}, registerFollower(A, B) stores A→B, then finds C, overwrites with A→C and
   * calls onFollowingRetargeted(C, A, model of B). If C follows someone too, that is not followed
   * further, and existing followers of who are left pointing at who.
   */
  fun registerFollower(who: ClientId, whom: ClientId) {
    val stringKey = 17929289338082L.toInt()
    assertIsDispatchThread()

    assert(who != whom) { decryptString(-2095857548, 2095844027, stringKey) + who }

    val rdUserWho = getUser(who)
    val rdUserWhom = getUser(whom)

    LOG.info(decryptString(-2095857545, 2095842601, stringKey) + rdUserWho.name +
             decryptString(-2095857546, -2095843628, stringKey) + who +
             decryptString(-2095857559, -2095858020, stringKey) + rdUserWhom.name +
             decryptString(-2095857560, -2095846538, stringKey) + whom)

    // The user being followed may itself follow someone else
    val transitiveFollowIdWhom = followers[whom]

    // Written before the checks so the unchained and mutual cases keep the direct link.
    myFollowers[who] = whom

    if (transitiveFollowIdWhom == null) {
      return
    }

    // With {B→A}, registerFollower(A, B) ends with A→B and B→A, which isFullSyncBetween(A, B)
    // reports as true.
    if (transitiveFollowIdWhom == who) {
      // whom already follows who, nothing to redirect
      return
    }

    // Redirect the follower to the user that whom follows
    myFollowers[who] = transitiveFollowIdWhom
    // The hook gets the new target, the follower and the model of the user first asked for.
    onFollowingRetargeted(transitiveFollowIdWhom, who, rdUserWhom)
  }

  /**
   * Called after followers already holds who → transitiveFollowId.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  /**
   * Throws for an unknown who, since getUser runs for the log line before the removal; for a
   * registered user that follows nobody, the map is unchanged.
   */
  fun unregisterFollower(who: ClientId) {
    val stringKey = 111221521150184L.toInt()
    assertIsDispatchThread()

    val rdUser = getUser(who)

    LOG.info(decryptString(951958624, -951953884, stringKey) + rdUser.name +
             decryptString(951958631, 951956278, stringKey) + who +
             decryptString(951958630, 951947965, stringKey))

    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean {
    return isFollowing(ClientId.localId, whom)
  }

  fun isClientFollowingHost(who: ClientId): Boolean {
    return isFollowing(who, ClientId.localId)
  }

  /**
   * Checks only the direct entry, so with A→B and B→C, A is not following C.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    return followers[who] == whom
  }

  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) && isFollowing(user2, user1)
  }

  /**
   * Same test as isFullSyncBetween with the local client as one side.
   */
  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    return isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)
  }

  /**
   * Scans every entry and returns only direct followers, or an empty list when there are none.
   */
  fun getFollowers(whom: ClientId): List<ClientId> {
    return followers.entries.filter { it.value == whom }.map { it.key }.toList()
  }

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    return getFollowers(whom).filter { it != ClientId.localId }.toList()
  }

  companion object {
    // Strings are kept encrypted and decoded on first use
    private val encryptedStrings: Array<String?> = unpackStrings()
    private val decryptedStrings = arrayOfNulls<String>(33)

    private val LOG = Logger.getInstance(FollowMeManager::class.java)

    /**
     * Returns the project-level service registered for this class, so the concrete subclass
     * depends on that registration.
     */
    fun getInstance(project: Project): FollowMeManager = project.service()

    /**
     * Entries from all blocks are stored in order into one array. Each character is xored with the
     * block key combined with a position mask.
     */
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(33)
      var count = 0
      // Each block: packed data, length of its first entry, xor key; every later entry is preceded by its length
      for ((data, firstLength, key) in listOf(Triple("", 8, 89), Triple("", 13, 107))) {
        var offset = 0
        var length = firstLength
        while (true) {
          val chars = data.substring(offset, offset + length).toCharArray()
          for (index in chars.indices) {
            // Position modulo 7 picks the mask, so the pattern repeats every seven characters.
            val mask = when (index % 7) {
              0 -> 73
              1 -> 44
              2 -> 62
              3 -> 35
              4 -> 119
              5 -> 44
              else -> 109
            }
            chars[index] = (chars[index].code xor (key xor mask)).toChar()
          }
          strings[count++] = String(chars).intern()
          offset += length
          if (offset >= data.length) break
          // The length character is read and then skipped, so the next segment starts right after
          // it.
          length = data[offset].code
          offset++
        }
      }
      return strings
    }

    /**
     * Derives the slot from id and key and returns the cached string when present, otherwise
     * decodes the entry and caches it. The first character picks a shift from the table. The low
     * byte of seed xor key seeds the even-position key and the next byte the odd-position key,
     * each lowered by the shift modulo 256. After each character, its key is rotated right by
     * three within a byte and xored with the decoded character, so every character depends on the
     * earlier ones of the same parity.
     */
    private fun decryptString(id: Int, seed: Int, key: Int): String {
      // Only the low 16 bits are kept, so the slot falls in 0 to 65535 before the array bound
      // applies.
      val index = (id xor key xor 0xffffcc9b.toInt()) and 0xffff
      decryptedStrings[index]?.let { return it }

      val chars = encryptedStrings[index]!!.toCharArray()
      // chars[0] is still encoded at this point; only its low byte matters, and 255 falls to else.
      val shift = when (chars[0].code and 0xff) {
        0 -> 15; 1 -> 52; 2 -> 49; 3 -> 93; 4 -> 120; 5 -> 36; 6 -> 243; 7 -> 62
        8 -> 235; 9 -> 140; 10 -> 68; 11 -> 58; 12 -> 130; 13 -> 109; 14 -> 106; 15 -> 69
        16 -> 99; 17 -> 35; 18 -> 64; 19 -> 136; 20 -> 66; 21 -> 222; 22 -> 178; 23 -> 138
        24 -> 154; 25 -> 46; 26 -> 56; 27 -> 210; 28 -> 19; 29 -> 76; 30 -> 143; 31 -> 79
        32 -> 117; 33 -> 89; 34 -> 104; 35 -> 127; 36 -> 173; 37 -> 13; 38 -> 185; 39 -> 157
        40 -> 92; 41 -> 244; 42 -> 226; 43 -> 147; 44 -> 126; 45 -> 179; 46 -> 221; 47 -> 95
        48 -> 175; 49 -> 96; 50 -> 87; 51 -> 225; 52 -> 4; 53 -> 206; 54 -> 10; 55 -> 84
        56 -> 233; 57 -> 218; 58 -> 150; 59 -> 25; 60 -> 160; 61 -> 37; 62 -> 81; 63 -> 133
        64 -> 158; 65 -> 27; 66 -> 118; 67 -> 112; 68 -> 139; 69 -> 17; 70 -> 191; 71 -> 253
        72 -> 168; 73 -> 23; 74 -> 251; 75 -> 144; 76 -> 86; 77 -> 229; 78 -> 38; 79 -> 201
        80 -> 169; 81 -> 170; 82 -> 122; 83 -> 110; 84 -> 124; 85 -> 171; 86 -> 60; 87 -> 194
        88 -> 252; 89 -> 190; 90 -> 162; 91 -> 228; 92 -> 135; 93 -> 114; 94 -> 47; 95 -> 186
        96 -> 54; 97 -> 51; 98 -> 11; 99 -> 165; 100 -> 193; 101 -> 107; 102 -> 6; 103 -> 156
        104 -> 200; 105 -> 166; 106 -> 249; 107 -> 72; 108 -> 67; 109 -> 132; 110 -> 152; 111 -> 238
        112 -> 111; 113 -> 90; 114 -> 213; 115 -> 232; 116 -> 18; 117 -> 231; 118 -> 131; 119 -> 141
        120 -> 255; 121 -> 148; 122 -> 204; 123 -> 134; 124 -> 20; 125 -> 14; 126 -> 59; 127 -> 44
        128 -> 45; 129 -> 94; 130 -> 31; 131 -> 129; 132 -> 214; 133 -> 65; 134 -> 121; 135 -> 174
        136 -> 247; 137 -> 211; 138 -> 113; 139 -> 172; 140 -> 125; 141 -> 57; 142 -> 100; 143 -> 101
        144 -> 7; 145 -> 216; 146 -> 246; 147 -> 155; 148 -> 245; 149 -> 146; 150 -> 241; 151 -> 1
        152 -> 250; 153 -> 50; 154 -> 153; 155 -> 217; 156 -> 29; 157 -> 3; 158 -> 151; 159 -> 63
        160 -> 181; 161 -> 119; 162 -> 239; 163 -> 208; 164 -> 34; 165 -> 115; 166 -> 22; 167 -> 236
        168 -> 55; 169 -> 149; 170 -> 248; 171 -> 202; 172 -> 102; 173 -> 43; 174 -> 199; 175 -> 83
        176 -> 219; 177 -> 24; 178 -> 234; 179 -> 97; 180 -> 195; 181 -> 142; 182 -> 105; 183 -> 16
        184 -> 163; 185 -> 48; 186 -> 103; 187 -> 145; 188 -> 192; 189 -> 26; 190 -> 80; 191 -> 224
        192 -> 108; 193 -> 78; 194 -> 254; 195 -> 197; 196 -> 85; 197 -> 32; 198 -> 209; 199 -> 30
        200 -> 33; 201 -> 21; 202 -> 184; 203 -> 189; 204 -> 164; 205 -> 74; 206 -> 9; 207 -> 98
        208 -> 198; 209 -> 91; 210 -> 77; 211 -> 187; 212 -> 123; 213 -> 28; 214 -> 183; 215 -> 73
        216 -> 116; 217 -> 227; 218 -> 42; 219 -> 71; 220 -> 176; 221 -> 88; 222 -> 240; 223 -> 230
        224 -> 40; 225 -> 39; 226 -> 188; 227 -> 212; 228 -> 159; 229 -> 215; 230 -> 70; 231 -> 5
        232 -> 205; 233 -> 237; 234 -> 180; 235 -> 53; 236 -> 128; 237 -> 167; 238 -> 182; 239 -> 75
        240 -> 220; 241 -> 196; 242 -> 41; 243 -> 223; 244 -> 161; 245 -> 0; 246 -> 242; 247 -> 8
        248 -> 207; 249 -> 137; 250 -> 203; 251 -> 61; 252 -> 82; 253 -> 177; 254 -> 12; else -> 2
      }

      val mixed = seed xor key
      // Adding 256 keeps the key in 0 to 255 when the shift is larger, for example byte 10 with
      // shift 68 gives 198.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (index in chars.indices) {
        if (index % 2 == 0) {
          chars[index] = (chars[index].code xor evenKey).toChar()
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[index].code) and 0xff
        }
        else {
          chars[index] = (chars[index].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[index].code) and 0xff
        }
      }

      // Interning plus the cache means repeated calls for one slot return the same instance.
      val decrypted = String(chars).intern()
      decryptedStrings[index] = decrypted
      return decrypted
    }
  }
}
