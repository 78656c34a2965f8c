/*
 * Keeps the session's users keyed by ClientId, each with a colour bucket and an RdUserProperties
 * entry, and tracks who follows whom as a map from follower to followed user. registerUser fills
 * these maps and hooks their removal to the caller's lifetime. Users are mirrored into
 * connectableUsers, whose connected flag is piped into the matching user's properties.
 * registerFollower resolves one hop of transitive following and reports the retarget to the
 * subclass. Every mutating call first runs the subclass's dispatch-thread check.
 */
package com.intellij.cwm.plugin.following

import com.intellij.codeWithMe.ClientId
import com.intellij.cwm.plugin.common.control.CodeWithMeColors
import com.intellij.cwm.plugin.common.users.ConnectableUser
import com.intellij.openapi.components.service
import com.intellij.openapi.diagnostic.debug
import com.intellij.openapi.diagnostic.logger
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
 * Subclasses supply the thread check and the retarget callback; getInstance fetches the instance
 * registered as a project service.
 */
abstract class FollowMeManager(
  private val lifetime: Lifetime
) {
  private var nextId = 0
  /**
   * Keyed by ClientId, while myUserProperties is keyed by an RdUserId built from the same ClientId
   * value.
   */
  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  /**
   * Maps each follower to one followed user, so a user follows at most one other at a time.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  val telephonyUsersCounter = OptProperty(0)

  /// Used for generation of color bucket for new users
  private val occupiedColorBuckets = mutableListOf<Int>()

  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  /**
   * Copies the map and filters it on each read, so the result is a snapshot and does not track
   * later changes.
   */
  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filterValues { it.connected.value }

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers

  init {
    // Each user put into myUsers appears here wrapped with a connected property that starts as
    // true.
    myUsers.flowInto(lifetime, myConnectableUsers) {
      it -> ConnectableUser(it, Property(true))
    }
  }

  protected abstract fun assertIsDispatchThread()

  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  /**
   * The lifetime passed here governs when the host user is removed again.
   */
  protected fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.getHostUserName())
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    assertIsDispatchThread()
    // Duplicates are checked only by this assertion.
    assert(!users.containsKey(clientId)) { decryptString(4, 0x6D6B) + clientId }

    // The bucket is picked against the buckets already taken and then recorded; since this is a
    // list, each termination removes one occurrence of its bucket.
    val bucketId = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(bucketId)

    val user = RdUserId(clientId.value)
    val userProperties = RdUserProperties().apply {
      // The view also sees entries added later, so it catches this user once myUsers is set below
      // and flows that entry's connected value into these properties for the entry's lifetime. The
      // lambda's userProperties shadows the outer val.
      connectableUsers.view(lifetime) { lt, (currentUserId, userProperties) ->
        if (currentUserId.value == user.clientIdValue) {
          userProperties.connected.flowInto(lt, this.connected)
        }
      }
    }
    // Properties are stored before the model goes into myUsers, so the view above is already in
    // place when the mirrored ConnectableUser arrives.
    myUserProperties[user] = userProperties
    val rdModel = RdUserModel(id = user, name = userName, colorBucket = bucketId)
    myUsers[clientId] = rdModel

    LOG.debug { decryptString(5, 0x847A) + userName + decryptString(6, 0x2CE5) + clientId.value }

    // Undoes registration. The user's own follow entry is dropped, and so is every entry that
    // follows this user; those followers are not retargeted.
    lifetime.onTermination {
      assertIsDispatchThread()

      val localId = clientId.value
      assert(users.containsKey(clientId)) { decryptString(29, 0x642F) + localId }

      LOG.debug { decryptString(30, 0xC338) + userName + decryptString(31, 0xF029) + localId }
      occupiedColorBuckets.remove(bucketId)
      myUsers.remove(clientId)
      myUserProperties.remove(user)
      myFollowers.remove(clientId)

      // Removing followers
      for ((who, whom) in followers.toList()) {
        if (whom == clientId) {
          myFollowers.remove(who)
        }
      }
    }
  }

  fun getUser(clientId: ClientId) : RdUserModel {
    assertIsDispatchThread()
    // Throws IllegalStateException for an unregistered ClientId.
    return checkNotNull(users[clientId]) { decryptString(8, 0x96A6) + clientId }
  }

  fun getUserProperties(rdUserId: RdUserId) : RdUserProperties? {
    assertIsDispatchThread()
    // Returns null when unknown, unlike the deprecated overload, which throws.
    return userProperties[rdUserId]
  }

  @Deprecated(message = "Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId) : RdUserProperties {
    assertIsDispatchThread()
    // Builds the RdUserId from clientId.value the same way registerUser does, so it finds the same
    // entry.
    return checkNotNull(userProperties[RdUserId(clientId.value)]) { decryptString(10, 0xA2CA) + clientId }
  }

  /**
   * Both users must be registered, or getUser throws. Example: if C follows A and B calls
   * registerFollower(B, C), the map first gets B→C, then B→A, and onFollowingRetargeted(A, B, C's
   * model) fires. Only one hop is resolved.
   */
  fun registerFollower(who: ClientId, whom: ClientId) {
    assertIsDispatchThread()
    assert(who != whom) { decryptString(13, 0x83F2) + who }
    val whoUser = getUser(who)
    val whomUser = getUser(whom)
    LOG.info(decryptString(14, 0xFCE5) + whoUser.name + decryptString(15, 0xAA51) + who +
             decryptString(16, 0xE983) + whomUser.name + decryptString(17, 0x4629) + whom)

    // Transitive following
    val whomTransitiveFollow = followers[whom]
    // Written first so the direct target stays when no retarget applies.
    myFollowers[who] = whom
    if (whomTransitiveFollow == null) return
    // If whom already follows who, the pair is left as a mutual follow instead of making who
    // follow itself.
    if (whomTransitiveFollow == who) return
    myFollowers[who] = whomTransitiveFollow

    onFollowingRetargeted(whomTransitiveFollow, who, whomUser)
  }

  /**
   * Throws for an unknown user; removing a user who follows no one changes nothing.
   */
  fun unregisterFollower(who: ClientId) {
    assertIsDispatchThread()

    val whoUser = getUser(who)
    LOG.info(decryptString(19, 0x0288) + whoUser.name + decryptString(20, 0xCA62) + who + decryptString(21, 0x145C))
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId) : Boolean {
    return isFollowing(ClientId.localId, whom)
  }

  fun isClientFollowingHost(who: ClientId) : Boolean {
    return isFollowing(who, ClientId.localId)
  }

  /**
   * Compares only the stored direct target, which may be a retargeted user rather than the one
   * requested.
   */
  fun isFollowing(who: ClientId, whom: ClientId) : Boolean {
    return followers[who] == whom
  }

  /**
   * True only when each user's stored target is the other, as happens when registerFollower hits
   * the mutual case above.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId) : Boolean {
    return isFollowing(user1, user2) && isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId) : Boolean {
    return isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)
  }

  fun getFollowers(whom: ClientId): List<ClientId> {
    // Scans every entry and returns direct followers only.
    return followers.entries.filter { it.value == whom }.map { it.key }.toList()
  }

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    return getFollowers(whom).filter { it != ClientId.localId }.toList()
  }

  companion object {
    /**
     * Filled once when the companion initialises; decryptedStrings caches decoded results at the
     * same indices.
     */
    private val encryptedStrings: Array<String?> = unpackStrings()
    private val decryptedStrings = arrayOfNulls<String>(33)
    private val LOG = logger<FollowMeManager>()

    // Per-first-character offsets used when decoding a stored string
    private val CHAR_SHIFTS = intArrayOf(
      64, 94, 176, 212, 100, 183, 11, 227, 40, 119, 148, 86, 255, 243, 91, 235,
      21, 221, 245, 33, 18, 77, 29, 142, 188, 199, 155, 147, 61, 217, 231, 104,
      101, 27, 26, 156, 116, 118, 1, 166, 121, 39, 126, 173, 202, 0, 87, 14,
      206, 42, 45, 52, 22, 129, 41, 59, 117, 198, 152, 75, 186, 134, 54, 48,
      234, 171, 194, 249, 37, 32, 55, 201, 214, 76, 135, 74, 46, 137, 12, 34,
      36, 232, 127, 187, 50, 204, 115, 182, 146, 228, 229, 93, 205, 226, 149, 62,
      15, 154, 210, 2, 67, 164, 20, 98, 241, 138, 150, 170, 8, 251, 209, 19,
      17, 122, 38, 174, 131, 92, 23, 185, 140, 95, 238, 81, 103, 253, 60, 105,
      96, 169, 179, 211, 35, 159, 73, 70, 224, 83, 28, 5, 128, 223, 106, 252,
      157, 242, 161, 222, 51, 123, 175, 97, 244, 163, 111, 197, 165, 143, 215, 240,
      3, 68, 99, 178, 160, 6, 133, 4, 7, 172, 24, 58, 63, 89, 82, 141,
      153, 218, 180, 213, 69, 239, 207, 200, 31, 85, 53, 220, 136, 125, 181, 145,
      57, 79, 184, 108, 225, 162, 132, 208, 109, 196, 247, 124, 114, 203, 193, 30,
      9, 113, 110, 254, 47, 65, 56, 189, 71, 66, 237, 44, 130, 107, 90, 139,
      248, 78, 144, 120, 25, 168, 49, 16, 167, 219, 195, 250, 72, 88, 151, 246,
      158, 84, 191, 80, 236, 230, 13, 102, 10, 192, 233, 43, 190, 112, 216, 177
    )

    fun getInstance(project: Project): FollowMeManager {
      return project.service<FollowMeManager>()
    }

    // Splits the packed blobs into length-prefixed chunks and unmasks each of them
    private fun unpackStrings(): Array<String?> {
      // count runs on across blobs, so the second blob's strings follow the first's.
      val result = arrayOfNulls<String>(33)
      var count = 0
      val blobs = listOf(Triple("", 8, 99), Triple("", 13, 84))
      val mask = intArrayOf(103, 9, 88, 85, 3, 7, 72)
      for ((blob, firstLength, seed) in blobs) {
        var chunkLength = firstLength
        var pos = 0
        while (true) {
          // The first chunk's length comes from the triple. After that, each chunk is preceded by
          // one char whose code is its length: after an 8-char chunk, the char at 8 gives length
          // L, and the chunk spans 9 to 9+L.
          val chars = blob.substring(pos, pos + chunkLength).toCharArray()
          for (i in chars.indices) {
            // The mask index restarts at 0 for each chunk.
            chars[i] = (chars[i].code xor (seed xor mask[i % 7])).toChar()
          }
          result[count++] = String(chars).intern()
          pos += chunkLength
          if (pos >= blob.length) break
          chunkLength = blob[pos].code
          pos++
        }
      }
      return result
    }

    // Decodes a stored string once and caches the result
    private fun decryptString(index: Int, key: Int): String {
      // Once cached, later calls return the stored string and ignore key.
      decryptedStrings[index]?.let { return it }
      val chars = encryptedStrings[index]!!.toCharArray()
      val shift = CHAR_SHIFTS[chars[0].code and 0xff]
      // Example with a shift of 64 and key 0x6D6B: evenKey = 107−64 = 43 and oddKey = 109−64 = 45;
      // negative results wrap by adding 256.
      var evenKey = (key and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((key and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          // Rotates the key right by 3 within 8 bits and mixes in the decoded char. Each position
          // therefore depends on earlier ones of the same parity, so decoding must go in order.
          evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[i].code) and 0xff
        } else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      decryptedStrings[index] = decoded
      return decoded
    }
  }
}
