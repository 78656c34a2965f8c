/*
 * Tracks the users of a shared session, their display properties and who follows whom, for a
 * subclass that supplies a thread check and a retarget callback. registerUser fills the user,
 * property and color state, and ties all of its removal to the lifetime it is given. A mirror of
 * the user map gives each user a connectable entry whose connected flag is copied into that user's
 * properties. registerFollower keeps a follower-to-target map and, when the target already follows
 * someone, points the follower one hop further. Log and error texts come from a table that is
 * unpacked once and decoded lazily.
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

abstract class FollowMeManager(private val lifetime: Lifetime) {

  private var nextId: Int = 0

  /**
   * Keyed by ClientId; entries are added only by registerUser and removed only when that
   * registration's lifetime ends.
   */
  private val myUsers = ViewableMap<ClientId, RdUserModel>()

  /**
   * Keyed by an RdUserId built from the same ClientId value, so each user has one entry, added and
   * removed with it.
   */
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()

  // `Follower -> Whom` map
  private val myFollowers = ViewableMap<ClientId, ClientId>()

  /**
   * Filled only by the flowInto in init; it is not written directly anywhere.
   */
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()

  val telephonyUsersCounter = OptProperty<Int>(0)

  /**
   * A list rather than a set, so a bucket value may appear twice; remove on termination drops one
   * occurrence.
   */
  private val occupiedColorBuckets = mutableListOf<Int>()

  init {
    // Mirrors every add and remove on myUsers for the manager's lifetime, so each user gets a
    // ConnectableUser whose connected flag starts true.
    myUsers.flowInto(lifetime, myConnectableUsers) {ConnectableUser(it, Property(true)) }
  }

  val users: IViewableMap<ClientId, RdUserModel> = myUsers

  val connectableUsers: IViewableMap<ClientId, ConnectableUser> = myConnectableUsers

  /**
   * Builds a fresh snapshot on each call, keeping only entries whose connected flag is currently
   * true.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filter { it.value.connected.value }

  val userProperties: IViewableMap<RdUserId, RdUserProperties> = myUserProperties

  val followers: IViewableMap<ClientId, ClientId> = myFollowers

  /**
   * Called first by the registration, lookup and follow-changing methods; the isFollowing family
   * does not call it.
   */
  protected abstract fun assertIsDispatchThread()

  /**
   * Called only by registerFollower, with the final target, the follower and the target that was
   * originally requested.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  /**
   * Goes through registerUser, so the local client must not already be registered.
   */
  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.getHostUserName())
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    val stringKey = 198591038206L.toInt()
    assertIsDispatchThread()
    // The duplicate check runs only when JVM assertions are enabled; otherwise a second
    // registration overwrites the map entries.
    assert(!users.containsKey(clientId)) {
      decodeString(-1022477070 + -(-1653).toChar().code, -1022477070 + -(-13991).toChar().code, stringKey) + clientId
    }

    // The bucket is computed against the buckets in use now, then recorded so later users see it
    // as taken.
    val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(colorBucket)

    val userId = RdUserId(clientId.value)

    val userProperties = RdUserProperties()

    // The view is installed before the user is added, so the add that flowInto mirrors from
    // myUsers reaches this callback and binds the connected flag; the inner lifetime ends when
    // that entry is removed.
    connectableUsers.view(lifetime) { connectableUserLifetime, event ->
      if (event.key.value == userId.clientIdValue) {
        event.value.connected.flowInto(connectableUserLifetime, userProperties.connected)
      }
    }

    // Properties are inserted before the user, so a subscriber reacting to the users add already
    // finds them.
    myUserProperties[userId] = userProperties


    val user = RdUserModel(userId, userName, colorBucket)
    myUsers[clientId] = user

    // The message pieces are decoded and joined only when debug logging is on.
    if (LOG.isDebugEnabled) {
      LOG.debug(decodeString(-1022477070 + -(-1652).toChar().code, 1022477070 + (-11083).toChar().code, stringKey) + userName +
                decodeString(-1022477070 + -(-1651).toChar().code, 1022477070 + (-12961).toChar().code, stringKey) + clientId.value,
                null)
    }

    // Undoes the registration: removing the user also removes its connectable entry through the
    // init flow, which ends the view binding above.
    lifetime.onTermination {
      val terminationKey = 84800469909481L.toInt()
      assertIsDispatchThread()

      assert(users.containsKey(clientId)) {
        decodeString(-635558430 + -(-6279).toChar().code, 635558430 + (-16873).toChar().code, terminationKey) + clientId.value
      }
      if (LOG.isDebugEnabled) {
        LOG.debug(decodeString(-635558430 + -(-6280).toChar().code, -635558430 + -(-17394).toChar().code, terminationKey) + userName +
                  decodeString(-635558430 + -(-6281).toChar().code, 635558430 + (-6611).toChar().code, terminationKey) + clientId.value,
                  null)
      }

      // Drops the user's own follow entry, then every follower that targeted it; the toList
      // snapshot avoids changing the map while iterating it.
      occupiedColorBuckets.remove(colorBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(userId)
      myFollowers.remove(clientId)
      for ((follower, whom) in followers.toList()) {
        if (whom == clientId) {
          myFollowers.remove(follower)
        }
      }
    }
  }

  /**
   * Throws IllegalStateException for an unregistered id rather than returning null.
   */
  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()

    return users[clientId]
           ?: throw IllegalStateException(decodeString(1026409170 + 7652, -1026409170 - -7598, 548729413923L.toInt()) + clientId)
  }

  /**
   * Returns null for an unknown id, unlike the ClientId overload below.
   */
  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()

    return userProperties[rdUserId]
  }

  // To be removed after ClientId -> RdUserId
  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()

    return userProperties[RdUserId(clientId.value)]
           ?: throw IllegalStateException(decodeString(-1348710300 - 12212, 1348710300 + 13143, 113667658195239L.toInt()) + clientId)
  }

  /**
   * Both ids must be registered, since getUser throws otherwise. Example: B follows C and A asks
   * to follow B, so A ends up following C and the callback gets C, A and B's model. If B already
   * follows A, A keeps following B and the two are in full sync.
   */
  fun registerFollower(who: ClientId, whom: ClientId) {
    val stringKey = 42554439459706L.toInt()
    assertIsDispatchThread()
    assert(who != whom) {
      decodeString(96467520 + (-5974).toChar().code, 96467520 + (-1929).toChar().code, stringKey) + who
    }

    val user = getUser(who)
    val whomUser = getUser(whom)
    LOG.info(decodeString(96467520 + (-5975).toChar().code, 96467520 + (-26631).toChar().code, stringKey) + user.name +
             decodeString(96467520 + (-5976).toChar().code, -96467520 + -(-20896).toChar().code, stringKey) + who +
             decodeString(96467520 + (-5961).toChar().code, 96467520 + (-26775).toChar().code, stringKey) + whomUser.name +
             decodeString(96467520 + (-5962).toChar().code, 96467520 + (-2621).toChar().code, stringKey) + whom)

    // The target's own target is read before the new entry is written; only one hop is followed,
    // so a longer chain is not collapsed.
    val relink = followers[whom]

    // Add new Follower
    myFollowers[who] = whom

    if (relink == null) {
      return
    }

    // Check for loops
    if (relink != who) {
      // Overwrites the entry just written, so the follower points at the target's target.
      myFollowers[who] = relink
      onFollowingRetargeted(relink, who, whomUser)
    }
  }

  // Remove if exists
  fun unregisterFollower(who: ClientId) {
    // who must still be registered, since getUser throws; only a missing follow entry is
    // tolerated.
    val stringKey = 39674298746884L.toInt()
    assertIsDispatchThread()

    val user = getUser(who)
    LOG.info(decodeString(-1685822340 - 6898, 1685822340 - 6919, stringKey) + user.name +
             decodeString(-1685822340 - 6895, 1685822340 + 24518, stringKey) + who +
             decodeString(-1685822340 - 6896, -1685822340 - 11841, stringKey))

    // Only who's own entry goes; users following who keep their entries.
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean {
    return isFollowing(ClientId.localId, whom)
  }

  fun isClientFollowingHost(who: ClientId): Boolean {
    return isFollowing(who, ClientId.localId)
  }

  /**
   * Checks the direct entry only; a follow reached through a chain does not count.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    return followers[who] == whom
  }

  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) && isFollowing(user2, user1)
  }

  /**
   * Same check as isFullSyncBetween with the local client as one side.
   */
  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    return isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)
  }

  fun getFollowers(whom: ClientId): List<ClientId> {
    // Scans the whole map; the result is a new list in the map's iteration order.
    return followers.filter { it.value == whom }.keys.toList()
  }

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    return getFollowers(whom).filterNot { it == ClientId.localId }
  }

  companion object {
    // Per-character keys used to unpack the string table
    private val TABLE_KEYS = intArrayOf(57, 75, 6, 16, 95, 112, 39)

    // Substitution table selected by the first character of an encoded string
    private val SHIFT_TABLE = intArrayOf(
      96, 73, 231, 237, 142, 105, 127, 46, 28, 199,
      150, 23, 221, 88, 245, 255, 177, 117, 74, 224,
      174, 252, 219, 29, 253, 116, 247, 35, 192, 225,
      10, 198, 140, 85, 135, 148, 79, 158, 173, 163,
      80, 144, 108, 168, 48, 107, 67, 211, 39, 102,
      97, 161, 166, 38, 95, 47, 8, 72, 9, 226,
      220, 132, 1, 81, 64, 228, 77, 164, 213, 42,
      176, 78, 112, 138, 71, 202, 31, 37, 134, 57,
      193, 208, 230, 204, 143, 178, 170, 145, 128, 187,
      180, 239, 4, 103, 56, 87, 171, 24, 32, 0,
      18, 182, 119, 43, 156, 60, 249, 242, 70, 86,
      122, 114, 207, 203, 238, 89, 115, 51, 244, 123,
      124, 139, 12, 14, 104, 15, 106, 40, 248, 93,
      185, 21, 240, 197, 11, 91, 100, 34, 146, 20,
      162, 49, 50, 214, 254, 235, 7, 154, 189, 63,
      62, 201, 137, 90, 149, 27, 98, 19, 68, 217,
      175, 205, 16, 30, 210, 216, 206, 159, 141, 94,
      2, 172, 234, 126, 200, 169, 129, 246, 55, 147,
      227, 215, 99, 250, 130, 167, 101, 54, 236, 36,
      5, 229, 243, 212, 118, 136, 109, 191, 33, 131,
      151, 152, 92, 84, 82, 25, 155, 76, 190, 186,
      223, 165, 45, 232, 133, 183, 41, 121, 6, 110,
      69, 66, 160, 222, 125, 44, 233, 157, 13, 181,
      58, 194, 153, 59, 120, 241, 251, 75, 3, 218,
      184, 195, 22, 209, 188, 113, 61, 179, 52, 196,
      53, 111, 65, 83, 17, 26
    )

    /**
     * Assigned once in the companion init and read by decodeString.
     */
    private val encodedStrings: Array<String?>

    /**
     * Lazily filled cache with one slot per table entry, written by decodeString.
     */
    private val decodedStrings = arrayOfNulls<String>(33)

    init {
      // Each packed block is a chain of chunks; every chunk after the first is prefixed by its length
      val strings = arrayOfNulls<String>(33)
      var count = 0
      // Each pair gives a packed block and the length of its first chunk.
      for ((data, firstLength) in listOf("" to 8, "" to 13)) {
        var offset = 0
        var length = firstLength
        while (true) {
          val chunk = data.substring(offset, offset + length).toCharArray()
          for (index in chunk.indices) {
            // Every character is XORed with a key that cycles every seven positions and restarts
            // at each chunk, since index is local to the chunk.
            chunk[index] = (chunk[index].code xor (49 xor TABLE_KEYS[index % 7])).toChar()
          }
          strings[count++] = String(chunk).intern()
          offset += length
          // Stops once the offset reaches the end of the block; otherwise the next character gives
          // the following chunk's length.
          if (offset >= data.length) {
            break
          }
          length = data[offset].code
          offset++
        }
      }
      encodedStrings = strings
    }

    private val LOG = Logger.getInstance(FollowMeManager::class.java)

    /**
     * Returns the project-level service of this type through service().
     */
    fun getInstance(project: Project): FollowMeManager = project.service()

    // Decodes an entry of the string table and caches the result
    private fun decodeString(id: Int, key: Int, seed: Int): String {
      // The index is masked to 16 bits, so it must land inside the 33-slot arrays or the access
      // throws.
      val index = (id xor seed xor 0xffff819d.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }

      val chars = encodedStrings[index]!!.toCharArray()
      // The low byte of the first stored character picks the amount subtracted from both starting
      // keys.
      val shift = SHIFT_TABLE[chars[0].code and 0xff]
      // The low byte of the mix seeds even positions and the second byte seeds odd positions.
      val mixed = key xor seed
      var evenKey = (mixed and 0xff) - shift
      // Keeps the key in 0..255; for example 10 minus 20 gives -10, which becomes 246.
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
          // Rotates the 8-bit key right by three and XORs in the decoded character, so each even
          // position depends on the ones before it; for example key 1 rotates to 32.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          // Odd positions keep their own key chain, independent of the even one.
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Later calls with the same index return the cached string without decoding again.
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
