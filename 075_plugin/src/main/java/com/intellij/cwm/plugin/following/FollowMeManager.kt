/*
 * Keeps a registry of session users and their follow relations. Users are keyed by ClientId,
 * properties by RdUserId, and follow edges by follower ClientId. registerUser adds a user's model,
 * properties and colour bucket, and hooks the user's lifetime so that ending it removes all three
 * and every follow edge touching that user. The init block copies each user model into
 * connectableUsers, and registerUser copies that entry's connected flag into the user's
 * properties. registerFollower and unregisterFollower change the follow map, and the query methods
 * read it. Log and error texts come from the packed string table in the companion.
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
 * Subclasses supply the thread check that guards every mutating call and the callback fired when a
 * follow request is redirected; the lifetime bounds the users-to-connectable-users flow set up in
 * init.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {

  /**
   * The string table is built once, when the class initialises, and decoded entries are cached per
   * slot, so each entry is decoded at most once.
   */
  companion object {
    // Per-position masks used while unpacking the packed string table
    private val UNPACK_MASKS = intArrayOf(44, 80, 127, 40, 104, 70, 46)

    private val STRING_TABLE: Array<String?> = unpackStrings()

    /**
     * Indexed by the same slot as STRING_TABLE, so both arrays must stay at the same size, 33.
     */
    private val STRING_CACHE = arrayOfNulls<String>(33)

    private val LOG = Logger.getInstance(FollowMeManager::class.java)

    // Substitution table selecting the key offset from the first packed character
    private val KEY_OFFSETS = intArrayOf(
      178, 215, 93, 193, 149, 228, 15, 11, 229, 101,
      151, 254, 227, 103, 61, 32, 112, 142, 224, 213,
      10, 41, 1, 222, 211, 237, 42, 8, 106, 80,
      85, 177, 129, 51, 44, 113, 130, 72, 68, 18,
      181, 139, 31, 7, 183, 38, 78, 135, 167, 122,
      0, 91, 86, 239, 253, 249, 232, 94, 147, 248,
      172, 145, 247, 26, 155, 190, 161, 77, 118, 238,
      123, 201, 152, 128, 194, 79, 138, 98, 230, 115,
      250, 73, 71, 92, 46, 246, 185, 114, 16, 83,
      81, 6, 17, 121, 220, 95, 196, 74, 182, 63,
      100, 244, 56, 33, 188, 19, 191, 206, 27, 148,
      174, 198, 64, 105, 195, 75, 168, 14, 99, 102,
      223, 70, 125, 233, 36, 226, 242, 39, 221, 251,
      28, 231, 24, 34, 164, 144, 88, 218, 13, 205,
      87, 179, 245, 255, 25, 55, 235, 29, 110, 22,
      158, 89, 146, 160, 150, 197, 59, 9, 4, 175,
      154, 189, 97, 210, 203, 47, 107, 109, 3, 124,
      30, 23, 165, 202, 2, 186, 5, 180, 209, 134,
      173, 143, 69, 234, 137, 187, 243, 219, 241, 76,
      84, 57, 60, 67, 171, 166, 133, 192, 141, 131,
      50, 140, 116, 90, 199, 45, 156, 104, 54, 252,
      58, 200, 62, 216, 225, 132, 12, 162, 159, 117,
      40, 169, 48, 163, 82, 184, 240, 120, 20, 204,
      35, 127, 176, 170, 126, 37, 153, 208, 52, 96,
      212, 119, 214, 157, 136, 66, 53, 108, 65, 43,
      236, 111, 21, 207, 49, 217
    )

    fun getInstance(project: Project): FollowMeManager = project.service<FollowMeManager>()

    /**
     * Splits the two packed blobs into length-prefixed segments and unmasks each of them.
     */
    private fun unpackStrings(): Array<String?> {
      // Holds up to 33 segments, and count must not pass that, or the store throws.
      val result = arrayOfNulls<String>(33)
      var count = 0
      var packed = ""
      var packedLength = packed.length
      var segmentLength = 8
      var key = 57
      var offset = -1
      var firstBlob = true
      while (true) {
        // Steps over the length character so that offset points at the first character of the next
        // segment.
        offset++
        val chars = packed.substring(offset, offset + segmentLength).toCharArray()
        for (j in chars.indices) {
          // Each character is XORed with the blob key mixed with a mask that cycles every 7
          // positions, so position 7 reuses the mask of position 0.
          chars[j] = (chars[j].code xor (key xor UNPACK_MASKS[j % 7])).toChar()
        }
        result[count++] = String(chars).intern()
        offset += segmentLength
        if (offset < packedLength) {
          // After a segment, the character at offset gives the length of the next segment as its
          // char code.
          segmentLength = packed[offset].code
          continue
        }
        // Only two blobs are read. The second one starts with its own initial length and key, and
        // finishing it ends the loop.
        if (!firstBlob) break
        firstBlob = false
        packed = ""
        packedLength = packed.length
        segmentLength = 13
        key = 84
        offset = -1
      }
      return result
    }

    /**
     * Decodes the table entry selected by [index] and [key], caching the result.
     */
    private fun decodeString(index: Int, seed: Int, key: Int): String {
      // The slot mixes index and key with a constant and keeps 16 bits; it must land below 33 to
      // index the table and cache.
      val slot = (index xor key xor 0x57de) and 0xffff
      if (STRING_CACHE[slot] == null) {
        val chars = STRING_TABLE[slot]!!.toCharArray()
        // The low byte of the entry's first character picks an offset from the 256-entry table,
        // and both running keys are reduced by that offset.
        val keyOffset = KEY_OFFSETS[chars[0].code and 0xff]
        val mixed = seed xor key
        // Subtraction can go negative and is wrapped into 0..255, e.g. low byte 10 with offset 20
        // gives -10, which becomes 246.
        var evenKey = (mixed and 0xff) - keyOffset
        if (evenKey < 0) {
          evenKey += 256
        }
        var oddKey = ((mixed and 0xffff) ushr 8) - keyOffset
        if (oddKey < 0) {
          oddKey += 256
        }
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // The key rotates right by 3 within 8 bits and then XORs in the decoded character, so
            // each output depends on the ones before it. For example, key 15 rotates to 225.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        STRING_CACHE[slot] = String(chars).intern()
      }
      return STRING_CACHE[slot]!!
    }
  }

  private var nextId: Int = 0

  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()

  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

  init {
    // Each model added to myUsers gets a ConnectableUser whose connected flag starts as true.
    myUsers.flowInto(lifetime, myConnectableUsers) { user -> ConnectableUser(user, Property(true)) }
  }

  val users: IViewableMap<ClientId, RdUserModel> get() = myUsers
  val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() = myConnectableUsers

  /**
   * Takes a snapshot copy and keeps only the entries whose connected flag is true at the moment of
   * the call.
   */
  val connectedUsers: Map<ClientId, ConnectableUser> get() = myConnectableUsers.toMap().filterValues { it.connected.value }
  private val occupiedColorBuckets: MutableList<Int> = mutableListOf()

  /**
   * Returns [RdUserModel] for the specified [clientId].
   */
  fun getUser(clientId: ClientId): RdUserModel {
    // toInt keeps only the low 32 bits of the literal, and that is the key passed to decodeString.
    val stringKey = 138465345352201L.toInt()
    assertIsDispatchThread()
    // A missing user throws IllegalStateException with the decoded text followed by the clientId.
    return users[clientId] ?: error(decodeString(-105290273, -105300499, stringKey) + clientId)
  }

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    val stringKey = 22279032407049L.toInt()
    assertIsDispatchThread()
    // Builds the RdUserId straight from the ClientId value, the same mapping registerUser uses, so
    // the lookup finds what registerUser stored.
    val rdUserId = RdUserId(clientId.value)
    return userProperties[rdUserId] ?: error(decodeString(1037063133, 1037045581, stringKey) + clientId)
  }

  /**
   * Each `clientId` key in the map is following the `clientId` it maps to.
   *
   * @see [getFollowers]
   */
  val followers: IViewableMap<ClientId, ClientId> get() = myFollowers

  /**
   * Registers the local host user.
   */
  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.getHostUserName())
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    val stringKey = 25220117557347L.toInt()
    assertIsDispatchThread()

    // Kotlin assert runs only when JVM assertions are enabled; without them, a repeated
    // registration overwrites the earlier model and properties.
    assert(clientId !in users) { decodeString(69576633, -69598030, stringKey) + clientId }

    // The bucket is chosen against buckets already in use and recorded, so later users see it as
    // occupied until termination frees it.
    val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(colorBucket)

    val rdUserId = RdUserId(clientId.value)

    val rdUserProperties = RdUserProperties()
    // The view is registered before the user is added, so it sees the connectable entry that the
    // init flow creates from myUsers. The matching entry's connected flag then feeds these
    // properties for as long as that entry lives.
    connectableUsers.view(lifetime) { connectableUserLifetime, event ->
      if (event.key.value == rdUserId.clientIdValue) {
        event.value.connected.flowInto(connectableUserLifetime, rdUserProperties.connected)
      }
    }
    // Properties are stored before the model, so listeners on users that react to the new user can
    // already find its properties.
    myUserProperties[rdUserId] = rdUserProperties

    myUsers[clientId] = RdUserModel(rdUserId, userName, colorBucket)
    LOG.debug {
      decodeString(69576632, -69584965, stringKey) + userName + decodeString(69576635, 69569628, stringKey) + clientId.value
    }

    lifetime.onTermination {
      val terminationKey = 85405062021846L.toInt()
      assertIsDispatchThread()

      assert(clientId in users) { decodeString(-362670827, -362668624, terminationKey) + clientId.value }
      LOG.debug {
        decodeString(-362670826, -362665986, terminationKey) + userName +
        decodeString(-362670825, -362673005, terminationKey) + clientId.value
      }

      // Removes one occurrence of the bucket, so other users that share the same bucket value keep
      // it marked as occupied.
      occupiedColorBuckets.remove(colorBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(rdUserId)

      // removing from follow logic
      myFollowers.remove(clientId)
      // Iterates over a copied list because entries are removed from the map during the loop. This
      // clears every user who followed the departing one.
      for ((key, value) in followers.toList()) {
        if (value == clientId) {
          myFollowers.remove(key)
        }
      }
    }
  }

  fun registerFollower(who: ClientId, whom: ClientId) {
    val stringKey = 73695034171928L.toInt()
    assertIsDispatchThread()

    assert(who != whom) { decodeString(1985295819, 1985298796, stringKey) + who }

    val followerUser = getUser(who)
    val leaderUser = getUser(whom)

    LOG.info(
      decodeString(1985295816, -1985312363, stringKey) + followerUser.name +
      decodeString(1985295817, 1985292185, stringKey) + who +
      decodeString(1985295830, -1985308532, stringKey) + leaderUser.name +
      decodeString(1985295831, -1985312650, stringKey) + whom)

    // Example: if A asks to follow B while B follows C, A is mapped to C and the callback gets (C,
    // A, B's model). Only one hop is followed, so A stays on C even if C follows someone else.
    val retargetedFollower = followers[whom]
    myFollowers[who] = whom

    if (retargetedFollower == null) return // the leader follows nobody, nothing to retarget, done
    if (retargetedFollower == who) return // the leader follows the follower back, not a retarget, done
    myFollowers[who] = retargetedFollower // retarget to another user

    onFollowingRetargeted(retargetedFollower, who, leaderUser)
  }

  fun unregisterFollower(who: ClientId) {
    val stringKey = 99235651629478L.toInt()
    assertIsDispatchThread()

    val followerUser = getUser(who)
    LOG.info(
      decodeString(432268907, -432245942, stringKey) + followerUser.name +
      decodeString(432268908, 432245283, stringKey) + who +
      decodeString(432268909, -432246605, stringKey))

    // Only the follower's own edge is removed; users following who keep their edges.
    myFollowers.remove(who)
  }

  /**
   * @see [isClientFollowingHost]
   */
  fun isHostFollowingClient(whom: ClientId): Boolean {
    val host = ClientId.localId

    return isFollowing(host, whom)
  }

  /**
   * @see [isHostFollowingClient]
   */
  fun isClientFollowingHost(who: ClientId): Boolean {
    val host = ClientId.localId

    return isFollowing(who, host)
  }

  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    // A user who follows nobody maps to null, so the result is false for any whom.
    return followers[who] == whom
  }

  /**
   * Checks that both users are following each other.
   * @see [isFullSyncBetweenHostAndClient]
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) && isFollowing(user2, user1)
  }

  /**
   * Checks that the host and [client] are following each other.
   * @see [isHostFollowingClient]
   * @see [isClientFollowingHost]
   */
  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    val host = ClientId.localId

    return isFollowing(host, client) && isFollowing(client, host)
  }

  /**
   * Returns a list of users
   * following [whom], where [whom] CAN be a host.
   * @see [followers]
   */
  fun getFollowers(whom: ClientId): List<ClientId> = followers.entries.
    filter { iter -> iter.value == whom }.map { entry -> entry.key }.toList()

  /**
   * Returns the followers of [whom], excluding the host ([ClientId.localId]).
   */
  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    return getFollowers(whom).filter { it != ClientId.localId }.toList()
  }

  /**
   * Called when [who] is redirected to [transitiveFollowId], the user that [whomUser] follows.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  /**
   * Called first by every method that reads users or changes users, properties, colour buckets or
   * follow edges, including the termination cleanup; the query methods such as isFollowing do not
   * call it.
   */
  protected abstract fun assertIsDispatchThread()
}
