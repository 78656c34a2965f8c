/*
 * Keeps the registry of session users keyed by ClientId, with each user's properties, a colour
 * bucket per user and a follower map from each follower to the one user it follows. registerUser
 * fills these maps and ties their removal to the given lifetime. registerFollower and
 * unregisterFollower edit the follower map, and a follow of someone who already follows a third
 * user is collapsed onto that third user. Every registering, lookup and follower-editing method
 * first calls assertIsDispatchThread, so subclasses set the threading rule. Log and assertion
 * texts are built at run time by decodeString.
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
 * The constructor lifetime bounds the flowInto subscription made in init.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {

  companion object {
    // Per-character XOR key used when unpacking the encoded message chunks
    private val CHUNK_KEY = intArrayOf(44, 77, 11, 81, 84, 46, 69)

    // Initial key offset, selected by the first character of an encoded message
    private val SHIFT_TABLE = intArrayOf(
      203, 145, 54, 3, 221, 137, 211, 151, 161, 52,
      181, 43, 104, 139, 202, 44, 49, 245, 192, 12,
      213, 232, 183, 222, 1, 197, 182, 15, 224, 154,
      216, 16, 229, 22, 227, 146, 230, 2, 26, 198,
      94, 148, 234, 131, 217, 236, 85, 41, 246, 177,
      42, 124, 220, 68, 242, 48, 0, 65, 102, 233,
      252, 228, 186, 120, 156, 122, 238, 121, 205, 60,
      225, 47, 34, 114, 19, 89, 165, 176, 219, 135,
      117, 80, 38, 39, 153, 91, 187, 51, 204, 231,
      64, 193, 199, 133, 136, 112, 20, 84, 244, 98,
      61, 33, 24, 178, 218, 72, 108, 62, 180, 128,
      160, 240, 7, 115, 66, 35, 158, 4, 168, 184,
      138, 206, 239, 251, 163, 101, 100, 113, 215, 106,
      175, 103, 195, 17, 190, 191, 237, 249, 53, 82,
      141, 46, 9, 174, 93, 29, 253, 11, 247, 248,
      67, 99, 87, 95, 110, 126, 58, 105, 212, 255,
      25, 111, 92, 167, 142, 70, 179, 226, 6, 109,
      155, 50, 71, 149, 173, 140, 73, 10, 88, 37,
      254, 45, 59, 18, 166, 214, 130, 96, 8, 118,
      189, 152, 241, 162, 144, 90, 119, 77, 79, 30,
      129, 194, 164, 86, 209, 196, 14, 81, 55, 250,
      235, 13, 223, 134, 21, 188, 159, 31, 169, 172,
      116, 75, 63, 5, 125, 28, 32, 23, 132, 157,
      78, 143, 170, 76, 147, 69, 27, 127, 208, 83,
      57, 201, 207, 107, 171, 40, 97, 150, 56, 243,
      210, 185, 74, 36, 123, 200,
    )

    /**
     * Unpacked once when the companion initialises; decodeString indexes into it, and
     * decodedStrings caches results for the same 33 slots.
     */
    private val ENCODED_STRINGS: Array<String?> = unpackEncodedStrings()
    private val decodedStrings = arrayOfNulls<String>(33)

    private val LOG: Logger = Logger.getInstance(FollowMeManager::class.java)

    fun getInstance(project: Project): FollowMeManager = project.service<FollowMeManager>()

    // Splits the length-prefixed chunks of both data blocks and unmasks each of them
    private fun unpackEncodedStrings(): Array<String?> {
      // Both blocks together fill one 33-slot array, so a 34th chunk would throw
      // ArrayIndexOutOfBoundsException.
      val result = arrayOfNulls<String>(33)
      var count = 0
      // Each triple holds a data block, the length of its first chunk and the mask that is
      // combined with CHUNK_KEY.
      for ((data, firstLength, mask) in listOf(Triple("", 8, 48), Triple("", 13, 30))) {
        var start = 0
        var length = firstLength
        // The first chunk's length is given; each later chunk is preceded by one char whose code
        // is its length, and the loop stops once start reaches the end of the block.
        while (true) {
          val chars = data.substring(start, start + length).toCharArray()
          for (i in chars.indices) {
            // The key position i % 7 restarts at zero for every chunk.
            chars[i] = (chars[i].code xor (mask xor CHUNK_KEY[i % 7])).toChar()
          }
          result[count++] = String(chars).intern()
          start += length
          if (start >= data.length) break
          length = data[start].code
          start++
        }
      }
      return result
    }

    // Decodes (and caches) one of the encoded log and assertion messages
    private fun decodeString(indexKey: Int, charKey: Int, seed: Int): String {
      // Only the low 16 bits of indexKey xor seed xor the constant are kept, and the result must
      // land in 0..32 or the array access throws.
      val index = (indexKey xor seed xor 0xffff819b.toInt()) and 0xffff
      // Cached, so each message is decoded once and later calls return the same interned instance.
      decodedStrings[index]?.let { return it }
      val chars = ENCODED_STRINGS[index]!!.toCharArray()
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      val mixed = charKey xor seed
      // Even positions start from the low byte of charKey xor seed and odd positions from its
      // second byte, each minus shift and wrapped into 0..255; for example, 10 - 20 = -10 becomes
      // 246.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) {
        evenKey += 256
      }
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) {
        oddKey += 256
      }
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // The key is rotated right by 3 within a byte and then mixed with the decoded char, so
          // each char depends on the ones before it and decoding must run strictly in order.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decodedStrings[index] = decoded
      return decoded
    }
  }

  protected abstract fun assertIsDispatchThread()

  private var nextId = 0
  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  /**
   * Maps each follower to the user it follows, so a user can follow at most one other user at a
   * time.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()

  val users: IViewableMap<ClientId, RdUserModel> get() = myUsers
  val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() = myConnectableUsers
  /**
   * A copy taken at call time and filtered by each user's connected value; later changes are not
   * reflected.
   */
  fun getConnectedUsers(): Map<ClientId, ConnectableUser> = myConnectableUsers.toMap()
    .filter { (_, user) -> user.connected.value }
  val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties
  val followers: IViewableMap<ClientId, ClientId> get() = myFollowers

  init {
    // Every user put into myUsers gets a ConnectableUser whose connected property starts as true.
    myUsers.flowInto(lifetime, myConnectableUsers) { user -> ConnectableUser(user, Property(true)) }
  }


  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

  /**
   * A list, so equal buckets may repeat; remove on termination drops only one occurrence.
   */
  private val occupiedColorBuckets = ArrayList<Int>()
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  protected fun initializeHostUser(lifetime: Lifetime) {
    // The host is registered under ClientId.localId.
    registerUser(lifetime, ClientId.localId, BackendUserSettings.getHostUserName())
  }

  /**
   * The connectableUsers view is set up before myUsers[clientId] is written, so the entry that
   * flowInto creates from that write is seen by the view and linked to userProperties.connected.
   */
  fun registerUser(
    lifetime: Lifetime,
    clientId: ClientId,
    userName: String,
  ) {
    // toInt keeps the low 32 bits of the Long literal; this seed is used by every decodeString
    // call in this method.
    val seed = 63358945375884L.toInt()
    assertIsDispatchThread()
    assert(clientId !in users) {
      decodeString(412170003, 412183209, seed) + clientId
    }
    val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(colorBucket)

    val rdId = RdUserId(clientId.value)
    val userProperties = RdUserProperties()
    // The view fires for existing and later entries; only this user's entry is used, and
    // forwarding stops when that entry's lifetime ends.
    connectableUsers.view(lifetime) { userLifetime, entry ->
      if (entry.key.value != rdId.clientIdValue) return@view
      entry.value.connected.flowInto(userLifetime, userProperties.connected)
    }
    myUserProperties[rdId] = userProperties

    val user = RdUserModel(rdId, userName, colorBucket)
    myUsers[clientId] = user
    LOG.info(decodeString(412170002, -412182608, seed) + userName + decodeString(412170001, 412168146, seed) + clientId.value)

    // On termination the colour bucket is freed, the user and its properties are removed, and
    // every follow edge is dropped, both the user's own and any that point at it.
    lifetime.onTermination {
      val terminationSeed = 74557002055604L.toInt()
      assertIsDispatchThread()
      assert(clientId in users) {
        decodeString(-664732110, -664760762, terminationSeed) + clientId.value
      }
      LOG.info(decodeString(-664732111, -664739781, terminationSeed) + userName +
               decodeString(-664732112, 664761326, terminationSeed) + clientId.value)
      occupiedColorBuckets.remove(colorBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(rdId)
      myFollowers.remove(clientId)
      // Iterates over a copy because entries are removed from the map during the loop.
      for ((target, follower) in followers.toList()) {
        if (follower == clientId) {
          myFollowers.remove(target)
        }
      }
    }
  }

  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    // Throws IllegalStateException through error when the id is not registered.
    return users[clientId] ?: error(decodeString(-615886679, -615897639, 77460351078714L.toInt()) + clientId)
  }

  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    // Returns null for an unknown id, unlike the deprecated overload, which throws.
    return userProperties[rdUserId]
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()
    return userProperties[RdUserId(clientId.value)]
           ?: error(decodeString(-1607509973, 1607515462, 101191037016506L.toInt()) + clientId)
  }

  /**
   * Trace: if A follows B and B already follows C, A is first mapped to B, then remapped to C, and
   * onFollowingRetargeted(C, A, B's model) fires; observers of followers see A→B briefly. If B
   * follows A, the edge stays A→B. Only one hop is collapsed.
   */
  fun registerFollower(who: ClientId, whom: ClientId): Unit {
    val seed = 64025106538911L.toInt()
    assertIsDispatchThread()
    assert(who != whom) { decodeString(-29040631, -29046508, seed) + who }

    // Both lookups throw for unknown users before any map is changed.
    val user = getUser(who)
    val toUser = getUser(whom)

    val userName = user.name
    val toUserName = toUser.name

    LOG.info(decodeString(-29040630, -29042693, seed) + userName +
             decodeString(-29040629, -29054489, seed) + who +
             decodeString(-29040620, -29056305, seed) + toUserName +
             decodeString(-29040619, 29050001, seed) + whom)
    // Read before the write below, so it reflects whom's follow target from before this call.
    val transitiveFollowId = followers[whom]
    myFollowers[who] = whom
    if (transitiveFollowId == null || transitiveFollowId == who) return
    myFollowers[who] = transitiveFollowId

    onFollowingRetargeted(transitiveFollowId, who, toUser)
  }

  fun unregisterFollower(who: ClientId) {
    val seed = 132201789814843L.toInt()
    assertIsDispatchThread()
    val user = getUser(who)
    val userName = user.name
    LOG.info(decodeString(1598552499, -1598552761, seed) + userName +
             decodeString(1598552500, 1598537828, seed) + who +
             decodeString(1598552501, -1598540053, seed))
    // Removes only who's own edge; users following who keep following it.
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId) = isFollowing(ClientId.localId, whom)

  fun isClientFollowingHost(who: ClientId) = isFollowing(who, ClientId.localId)

  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    // Checks only the direct edge; chains are not followed.
    return followers[who] == whom
  }

  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    // Full sync requires edges in both directions.
    if (!isFollowing(user1, user2)) return false
    return isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId) = isFullSyncBetween(ClientId.localId, client)

  fun getFollowers(whom: ClientId): List<ClientId> {
    // Scans every follower entry, so the cost grows with the number of followers.
    return followers.filter { (_, to) -> to == whom }.map { it.key }
  }

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    return getFollowers(whom).filter { it != ClientId.localId }
  }
}
