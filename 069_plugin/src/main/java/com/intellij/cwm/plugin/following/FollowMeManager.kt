/*
 * Keeps the users of a shared session and records which user follows which. registerUser reserves
 * a colour bucket, creates the user's RdUserModel and RdUserProperties, and stores them in
 * reactive maps; the init flow then mirrors each user into connectableUsers, whose connected flag
 * is piped into that user's properties. Ending the lifetime passed to registerUser undoes all of
 * this, including any follow edges that point at the user. Registration, lookups and follow
 * changes first call the abstract assertIsDispatchThread hook, and the text of their log and error
 * messages is decoded from a table in the companion on first use.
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
 * The constructor lifetime bounds only the init flow below; each user's own entries are bounded by
 * the lifetime passed to registerUser.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {
  private var nextId = 0
  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  /**
   * Maps follower to followed user, so a follower has at most one target at a time.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  val users: IViewableMap<ClientId, RdUserModel> get() = myUsers
  val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() = myConnectableUsers
  /**
   * A snapshot copy filtered on each entry's current connected value; later changes to the flags
   * or the map do not show up in the returned map.
   */
  val connectedUsers: Map<ClientId, ConnectableUser> get() = myConnectableUsers.toMap().filter { it.value.connected.value }
  val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties
  val telephonyUsersCounter = OptProperty(0)

  init {
    // Every registered user gets a connectable counterpart, connected by default
    myUsers.flowInto(lifetime, myConnectableUsers) { ConnectableUser(it, Property(true)) }
  }

  /**
   * Buckets currently held by registered users, consulted when a new bucket is chosen and released
   * when the user's lifetime ends.
   */
  private val occupiedColorBuckets = ArrayList<Int>()

  protected abstract fun assertIsDispatchThread()
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  val followers: IViewableMap<ClientId, ClientId> get() = myFollowers

  /**
   * The local client is registered under the host name from the backend settings and lives as long
   * as the given lifetime.
   */
  protected fun initializeHostUser(lifetime: Lifetime) {
    val hostName = BackendUserSettings.hostUserName
    registerUser(lifetime, ClientId.localId, hostName)
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    // The Long literal is cut to Int and used as the salt for every decodeString call in this
    // method.
    val stringKey = 95087198366012L.toInt()
    assertIsDispatchThread()

    // Guards against registering the same client twice; Kotlin's assert only fires when JVM
    // assertions are enabled.
    assert(clientId !in users) { decodeString(-917358930 - 19614, -917358930 - 38316, stringKey) + clientId }
    // The bucket is chosen against the buckets held so far and then reserved, so users registered
    // later take it into account.
    val newBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(newBucket)

    val rdUserId = RdUserId(clientId.value)
    val properties = RdUserProperties()
    connectableUsers.view(lifetime) { connectableUserLifetime, details ->
      if (details.key.value == rdUserId.clientIdValue) {
        details.value.connected.flowInto(connectableUserLifetime, properties.connected)
      }
    }

    // Stored before the user model is published, so listeners reacting to the new user can already
    // find its properties.
    myUserProperties[rdUserId] = properties

    val user = RdUserModel(rdUserId, userName, newBucket)
    myUsers[clientId] = user
    LOG.debug {
      "${decodeString(-917358930 - 19613, -917358930 - 33523, stringKey)}$userName" +
      "${decodeString(-917358930 - 19612, -917358930 - 25954, stringKey)}${clientId.value}"
    }

    // Cleanup runs in the reverse spirit of registration: the bucket is freed, the model and
    // properties are removed, and then the follow edges are cleared.
    lifetime.onTermination {
      val expiryStringKey = 92615918728304L.toInt()
      assertIsDispatchThread()

      assert(clientId in users) { decodeString(756011760 + 25685, 756011760 + 35162, expiryStringKey) + clientId.value }
      LOG.debug {
        "${decodeString(756011760 + 25686, 756011760 + 17222, expiryStringKey)}$userName" +
        "${decodeString(756011760 + 25687, 756011760 + 41454, expiryStringKey)}${clientId.value}"
      }

      // Kotlin's remove on a MutableList of Int removes the first matching value, not the element
      // at that index.
      occupiedColorBuckets.remove(newBucket)

      myUsers.remove(clientId)
      myUserProperties.remove(rdUserId)
      // Drops the user's own follow edge; the loop below drops the edges of users who followed it,
      // iterating over a copy because the map is changed inside the loop.
      myFollowers.remove(clientId)
      // Whoever followed the removed user stops following
      followers
        .toList()
        .forEach { (who, whom) ->
          if (whom == clientId) {
            myFollowers.remove(who)
          }
        }
    }
  }

  /**
   * Fails with IllegalStateException for an unknown client; getUserProperties below returns null
   * instead.
   */
  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    return users[clientId] ?: error("${decodeString(730322040 - 8818, 730322040 + 6360, 36807139406118L.toInt())}$clientId")
  }

  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()
    return userProperties[RdUserId(clientId.value)]
           ?: error("${decodeString(493085340 + 9784, 493085340 + 15998, 107807480974326L.toInt())}$clientId")
  }

  fun registerFollower(who: ClientId, whom: ClientId) {
    val stringKey = 88523084169063L.toInt()
    assertIsDispatchThread()

    // Following yourself is rejected, again only when assertions are enabled.
    assert(who != whom) { decodeString(486793980 + 6470, -486793980 + 3158, stringKey) + who }

    // Both lookups throw for an unregistered client before any edge is written.
    val whoUser = getUser(who)
    val whomUser = getUser(whom)

    LOG.info(
      "${decodeString(486793980 + 6469, 486793980 + 5627, stringKey)}${whoUser.name}" +
      "${decodeString(486793980 + 6468, 486793980 + 6605, stringKey)}$who" +
      "${decodeString(486793980 + 6499, -486793980 - 3635, stringKey)}${whomUser.name}" +
      "${decodeString(486793980 + 6498, 486793980 - 1835, stringKey)}$whom"
    )

    // Example: A follows B, and C asks to follow A. previousTransitive is B, so C is first set to
    // A, then retargeted to B, and the callback receives (B, C, A's model). If instead A already
    // follows C, then previousTransitive equals C, and C keeps following A, which gives a mutual
    // follow.
    val previousTransitive = followers[whom]
    myFollowers[who] = whom
    previousTransitive ?: return
    if (previousTransitive == who) return

    // Listeners on followers see two updates for who during a retarget: first whom, then
    // previousTransitive.
    myFollowers[who] = previousTransitive

    onFollowingRetargeted(previousTransitive, who, whomUser)
  }

  fun unregisterFollower(who: ClientId) {
    val stringKey = 15830365732455L.toInt()
    assertIsDispatchThread()

    // Throws for an unregistered client even though removing an absent edge would do nothing.
    val whoUser = getUser(who)
    LOG.info(
      "${decodeString(883805010 - 52726, 883673940 + 51315, stringKey)}${whoUser.name}" +
      "${decodeString(883805010 - 52727, -883805010 + 59111, stringKey)}$who" +
      decodeString(883805010 - 52728, 883673940 + 57472, stringKey)
    )
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean = isFollowing(ClientId.localId, whom)

  fun isClientFollowingHost(who: ClientId): Boolean = isFollowing(who, ClientId.localId)

  /**
   * Checks only the direct edge; a user who follows nobody maps to null and never matches.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean = followers[who] == whom

  /**
   * True only when each user directly follows the other.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean =
    isFollowing(user1, user2) && isFollowing(user2, user1)

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean =
    isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)

  /**
   * Scans every follow edge, so the cost grows with the number of followers.
   */
  fun getFollowers(whom: ClientId): List<ClientId> =
    followers.entries.filter { it.value == whom }.map { it.key }.toList()

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> =
    getFollowers(whom)
      .filter { it != ClientId.localId }
      .toList()

  companion object {
    // unmaskChunk cycles through these seven values by character index.
    private val CHUNK_MASK = intArrayOf(103, 119, 92, 77, 55, 100, 29)

    // Indexed by the low byte of an encoded string's first character to give the shift that
    // decodeString subtracts from both keys.
    private val KEY_PERMUTATION = intArrayOf(
      104, 1, 153, 166, 60, 84, 217, 140, 196, 195,
      64, 27, 119, 143, 100, 174, 208, 120, 110, 131,
      149, 96, 109, 40, 73, 50, 194, 83, 98, 38,
      39, 74, 182, 117, 252, 212, 209, 173, 172, 118,
      188, 165, 233, 80, 236, 47, 221, 141, 225, 17,
      247, 240, 184, 125, 228, 53, 124, 202, 230, 235,
      6, 178, 63, 128, 87, 224, 146, 135, 89, 0,
      130, 57, 144, 132, 220, 122, 111, 152, 82, 226,
      24, 78, 179, 157, 138, 45, 42, 94, 177, 148,
      2, 190, 185, 211, 127, 239, 23, 168, 26, 136,
      231, 19, 91, 137, 4, 58, 255, 70, 201, 49,
      10, 66, 183, 68, 223, 186, 206, 238, 158, 180,
      150, 142, 159, 62, 103, 18, 28, 90, 55, 34,
      250, 30, 92, 13, 108, 41, 215, 69, 197, 134,
      101, 107, 222, 237, 9, 192, 112, 241, 21, 170,
      31, 154, 105, 164, 36, 67, 85, 249, 32, 251,
      79, 169, 147, 76, 102, 86, 243, 88, 133, 167,
      75, 151, 29, 123, 246, 193, 14, 35, 214, 244,
      48, 187, 8, 242, 213, 232, 218, 59, 204, 114,
      20, 175, 11, 200, 162, 205, 25, 145, 171, 22,
      248, 51, 7, 72, 129, 198, 229, 52, 71, 163,
      191, 43, 46, 121, 181, 116, 12, 254, 176, 65,
      44, 156, 199, 216, 189, 61, 54, 81, 97, 139,
      245, 16, 3, 106, 56, 155, 219, 234, 126, 161,
      77, 37, 113, 210, 207, 93, 160, 95, 5, 99,
      203, 15, 253, 115, 227, 33
    )

    // Filled once when the companion is initialised; decodedStrings caches the decoded text for
    // the same 33 slots.
    private val encodedStrings: Array<String?> = unpackStrings()
    private val decodedStrings = arrayOfNulls<String>(33)

    private val LOG = Logger.getInstance(FollowMeManager::class.java)

    // Resolved as a project-level service.
    fun getInstance(project: Project): FollowMeManager = project.service()

    // Splits the packed segments into length-prefixed chunks and unmasks each of them
    private fun unpackStrings(): Array<String?> {
      val strings = arrayOfNulls<String>(33)
      var count = 0
      var packed = ""
      var chunkLength = 8
      var chunkKey = 18
      // Starts at -1 so that the first increment lands on the chunk's first character. After each
      // chunk, the character at the current position gives the length of the next chunk.
      var position = -1
      var lastSegment = false
      while (true) {
        position++
        strings[count++] = unmaskChunk(packed.substring(position, position + chunkLength), chunkKey)
        position += chunkLength
        if (position < packed.length) {
          chunkLength = packed[position].code
          continue
        }
        // After the first segment is used up, the loop switches to the second segment with its own
        // first length and key, and it stops when that segment ends.
        if (lastSegment) break
        packed = ""
        chunkLength = 13
        chunkKey = 107
        position = -1
        lastSegment = true
      }
      return strings
    }

    // XORs each character with chunkKey combined with the cycling mask. Because the loop is a
    // do-while, it reads index 0 before checking the size, so the chunk must not be empty.
    private fun unmaskChunk(chunk: String, chunkKey: Int): String {
      val chars = chunk.toCharArray()
      var i = 0
      do {
        chars[i] = (chars[i].code xor (chunkKey xor CHUNK_MASK[i % 7])).toChar()
        i++
      } while (i < chars.size)
      return String(chars).intern()
    }

    // Decodes one of the stored strings on first use and caches the result
    private fun decodeString(selector: Int, seed: Int, salt: Int): String {
      // The slot index is formed from the selector, the salt and a fixed constant, and only the
      // low 16 bits are kept.
      val index = (selector xor salt xor 0xffff8328.toInt()) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      val shift = KEY_PERMUTATION[chars[0].code and 0xff]
      val mixed = seed xor salt
      // Example: if mixed is 0x1234 and shift is 0x20, evenKey is 0x34 - 0x20 = 0x14, and oddKey
      // is 0x12 - 0x20 = -14, which wraps to 242.
      var evenKey = (mixed and 0xff) - shift
      if (evenKey < 0) evenKey += 256
      var oddKey = ((mixed and 0xffff) ushr 8) - shift
      if (oddKey < 0) oddKey += 256
      // Even and odd positions each use their own rolling key. After a character is decoded, its
      // key is rotated right by 3 within a byte and XORed with that decoded character, so each
      // character depends on the earlier characters of the same parity.
      for (i in chars.indices) {
        if (i % 2 == 0) {
          chars[i] = (chars[i].code xor evenKey).toChar()
          evenKey = ((evenKey ushr 3 or (evenKey shl 5)) xor chars[i].code) and 0xff
        }
        else {
          chars[i] = (chars[i].code xor oddKey).toChar()
          oddKey = ((oddKey ushr 3 or (oddKey shl 5)) xor chars[i].code) and 0xff
        }
      }
      val decoded = String(chars).intern()
      // Later calls with the same index return this cached string without decoding it again.
      decodedStrings[index] = decoded
      return decoded
    }
  }
}
