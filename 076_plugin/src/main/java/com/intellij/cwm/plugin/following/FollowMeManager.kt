/*
 * Tracks the users of a shared session, their properties and who follows whom, and expects callers
 * to be on the dispatch thread. registerUser adds a user model, a properties entry and a color
 * bucket, and ties their removal to the lifetime it is given. The init flow copies every user into
 * connectableUsers with a connected flag, and registerUser feeds that flag into the user's
 * properties. registerFollower records a follow edge, points it one hop further when the target
 * already follows someone else, and tells the subclass. Assert and log texts come from a companion
 * string table that is decoded on demand and cached.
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
 * the users-to-connectableUsers flow set up in init.
 */
abstract class FollowMeManager(private val lifetime: Lifetime) {
  private var nextId = 0

  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  fun getUsers(): IViewableMap<ClientId, RdUserModel> = myUsers

  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties

  /**
   * Maps each follower to the user it follows, so a follower can follow only one user at a time.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  val followers: IViewableMap<ClientId, ClientId> get() = myFollowers

  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() = myConnectableUsers

  /**
   * Copies and filters on each read, so callers get a snapshot that later changes to the connected
   * flags do not update.
   */
  val connectedUsers: Map<ClientId, ConnectableUser> get() = myConnectableUsers.toMap().filter { it.value.connected.value }

  val telephonyUsersCounter = OptProperty<Int>(0)

  /**
   * This is a list, not a set, and remove(color) drops one occurrence, so a bucket given to two
   * users stays occupied until both are gone.
   */
  private val occupiedColorBuckets = mutableListOf<Int>()

  companion object {
    // key applied to the characters of each encoded chunk, by position modulo 7
    private val CHUNK_KEYS = intArrayOf(5, 109, 9, 70, 10, 80, 4)

    // initial key shift, chosen by the first character of an encoded entry
    private val CHAR_PERMUTATION = intArrayOf(
      215, 227, 45, 48, 17, 242, 147, 104, 197, 214,
      66, 252, 61, 158, 145, 75, 185, 228, 51, 240,
      86, 218, 232, 53, 233, 172, 248, 159, 183, 128,
      120, 239, 11, 142, 8, 177, 98, 25, 37, 127,
      54, 135, 95, 103, 19, 210, 21, 221, 163, 3,
      254, 235, 77, 71, 90, 36, 166, 144, 20, 50,
      113, 110, 49, 96, 180, 175, 137, 81, 106, 169,
      122, 246, 173, 57, 43, 14, 123, 226, 151, 238,
      107, 31, 55, 204, 64, 208, 74, 171, 207, 129,
      153, 143, 220, 202, 152, 105, 196, 2, 219, 187,
      82, 241, 188, 198, 108, 33, 56, 18, 170, 205,
      223, 253, 40, 91, 247, 164, 16, 4, 184, 243,
      250, 27, 78, 65, 30, 224, 189, 209, 244, 34,
      168, 237, 10, 119, 249, 32, 134, 157, 225, 93,
      29, 206, 140, 229, 68, 73, 89, 109, 133, 28,
      190, 178, 126, 161, 100, 148, 58, 60, 7, 231,
      182, 234, 245, 130, 114, 156, 1, 222, 131, 92,
      230, 79, 22, 124, 213, 138, 195, 47, 165, 186,
      149, 5, 42, 176, 67, 217, 193, 84, 12, 72,
      236, 251, 179, 38, 44, 15, 117, 200, 76, 23,
      59, 85, 102, 63, 52, 203, 211, 39, 125, 132,
      139, 62, 174, 70, 94, 9, 191, 162, 160, 88,
      99, 154, 201, 192, 181, 13, 150, 116, 6, 216,
      26, 155, 80, 111, 69, 83, 101, 41, 199, 255,
      87, 24, 167, 35, 121, 97, 141, 146, 115, 0,
      212, 118, 194, 46, 112, 136
    )

    // encoded string table, unpacked at class load
    private val encryptedStrings: Array<String?> = unpackStrings()
    // Lazily filled cache with the same size as the encoded table; each slot is decoded once by
    // decryptString.
    private val decryptedStrings = arrayOfNulls<String>(33)

    private val LOG = Logger.getInstance(FollowMeManager::class.java)

    fun getInstance(project: Project): FollowMeManager = project.service<FollowMeManager>()

    private fun unpackStrings(): Array<String?> {
      val table = arrayOfNulls<String>(33)
      // The second blob is written from the index the first one returned, so the table fills in
      // order without gaps.
      val count = unpackBlob("", 8, 32, table, 0)
      unpackBlob("", 13, 91, table, count)
      return table
    }

    // each chunk is preceded by its length, except the first, whose length is given
    private fun unpackBlob(blob: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      var count = start
      var length = firstLength
      var pos = 0
      while (true) {
        // Reads a chunk, then takes the next character's code as the next chunk's length; with
        // firstLength 8, the chunk is 0..8, the length is at 8, and the next chunk starts at 9.
        table[count++] = decodeChunk(blob.substring(pos, pos + length), key)
        pos += length
        if (pos >= blob.length) return count
        length = blob[pos].code
        pos++
      }
    }

    private fun decodeChunk(chunk: String, key: Int): String {
      val chars = chunk.toCharArray()
      for (j in chars.indices) {
        // XORs each character with key xor CHUNK_KEYS[j % 7], so positions 0 and 7 use the same
        // key.
        chars[j] = (chars[j].code xor (key xor CHUNK_KEYS[j % 7])).toChar()
      }
      return String(chars).intern()
    }

    private fun decryptString(key: Int, mask: Int, seed: Int): String {
      // Keeps the low 16 bits of key xor seed xor the constant; callers must pass values whose
      // result indexes into the 33 slots.
      val index = (key xor seed xor 0xffff9039.toInt()) and 0xffff
      if (decryptedStrings[index] == null) {
        val chars = encryptedStrings[index]!!.toCharArray()
        // The low byte of the first encoded character picks the starting shift for both running
        // keys.
        val shift = CHAR_PERMUTATION[chars[0].code and 0xff]
        val pair = mask xor seed
        // The even-position key comes from the low byte of mask xor seed and the odd one from its
        // second byte; both are wrapped into 0..255.
        var evenKey = (pair and 0xff) - shift
        if (evenKey < 0) evenKey += 256
        var oddKey = ((pair and 0xffff) ushr 8) - shift
        if (oddKey < 0) oddKey += 256
        for (j in chars.indices) {
          if (j % 2 == 0) {
            chars[j] = (chars[j].code xor evenKey).toChar()
            // After each character, the key is rotated right by 3 within 8 bits and XORed with the
            // decoded character, so each character depends on earlier ones of the same parity and
            // the loop must run in order.
            evenKey = (((evenKey ushr 3) or (evenKey shl 5)) xor chars[j].code) and 0xff
          }
          else {
            chars[j] = (chars[j].code xor oddKey).toChar()
            oddKey = (((oddKey ushr 3) or (oddKey shl 5)) xor chars[j].code) and 0xff
          }
        }
        decryptedStrings[index] = String(chars).intern()
      }
      return decryptedStrings[index]!!
    }
  }

  /**
   * Every public mutator and getter below calls this first; implementations decide how to fail off
   * the dispatch thread.
   */
  protected abstract fun assertIsDispatchThread()

  /**
   * Called by registerFollower after a retarget; transitiveFollowId is the user now followed, who
   * is the follower, and whomUser is the user originally asked for.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  init {
    // Each user added to myUsers gets a ConnectableUser under the same key, with connected
    // starting at true.
    myUsers.flowInto(lifetime, myConnectableUsers) { user -> ConnectableUser(user, Property(true)) }
  }

  protected fun initializeHostUser(lifetime: Lifetime) =
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    val seed = 2382721086127L.toInt()
    assertIsDispatchThread()

    // Registering the same clientId twice fails this assertion when assertions are enabled.
    assert(!getUsers().containsKey(clientId)) { decryptString(985777470 + 7508, -985777470 - -16212, seed) + clientId }
    val color = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(color)
    val id = RdUserId(clientId.value)

    val properties = RdUserProperties()

    // The view sees existing and future entries, and only the entry for this user feeds its
    // connected flag into the properties, for that entry's lifetime.
    connectableUsers.view(lifetime) { connectableUserLifetime, connectableUser ->
      if (connectableUser.key.value == id.clientIdValue) {
        connectableUser.value.connected.flowInto(connectableUserLifetime, properties.connected)
      }
    }

    // Properties are stored before the user is added, so code that reacts to the new user entry
    // can already look them up.
    myUserProperties[id] = properties
    myUsers[clientId] = RdUserModel(id, userName, color)

    LOG.debug {
      decryptString(985777470 + 7509, 985777470 - 9796, seed) + userName +
      decryptString(985777470 + 7506, -985777470 - -990, seed) + clientId.value
    }

    // Undoes the registration when the lifetime ends and drops every follow edge that touches the
    // leaving user.
    lifetime.onTermination {
      val terminationSeed = 116325213481637L.toInt()
      assertIsDispatchThread()

      assert(getUsers().containsKey(clientId)) {
        decryptString(-319286520 - -(-22663).toChar().code, 319286520 - (-17275).toChar().code, terminationSeed) + clientId.value
      }
      LOG.debug {
        decryptString(-319286520 - -(-22662).toChar().code, 319286520 - (-25216).toChar().code, terminationSeed) + userName +
        decryptString(-319286520 - -(-22661).toChar().code, -319286520 - -(-7505).toChar().code, terminationSeed) + clientId.value
      }
      occupiedColorBuckets.remove(color)
      myUsers.remove(clientId)
      myUserProperties.remove(id)
      myFollowers.remove(clientId)

      // Iterates over a copy because entries are removed during the loop; anyone who was following
      // the leaving user stops following.
      for ((who, whom) in myFollowers.toList())
        if (whom == clientId)
          myFollowers.remove(who)
    }
  }

  /**
   * Throws IllegalStateException through error() for an unregistered id.
   */
  fun getUser(clientId: ClientId): RdUserModel {
    val seed = 64919445744633L.toInt()
    assertIsDispatchThread()
    return getUsers()[clientId]
           ?: error(decryptString(-1015137150 - -(-186).toChar().code, 1015137150 - (-15425).toChar().code, seed) + clientId)
  }

  /**
   * Returns null for an unknown id instead of throwing.
   */
  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated(message = "Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    val seed = 140220298807500L.toInt()
    assertIsDispatchThread()
    // Builds the RdUserId from clientId.value, the same way registerUser does.
    return userProperties[RdUserId(clientId.value)]
           ?: error(decryptString(1793430810 + (-15387).toChar().code, 1793430810 + (-11504).toChar().code, seed) + clientId)
  }

  fun registerFollower(who: ClientId, whom: ClientId) {
    val seed = 134799090146684L.toInt()
    assertIsDispatchThread()
    assert(who != whom) { decryptString(-1541514270 + -(-29030).toChar().code, 1541514270 + 26145, seed) + who }

    // Both ids must be registered, or getUser throws before any edge is written.
    val whoUser = getUser(who)
    val whomUser = getUser(whom)
    LOG.info(
      decryptString(-1541514270 + -(-29033).toChar().code, -1541514270 + -(-13903).toChar().code, seed) + whoUser.name +
      decryptString(-1541514270 + -(-29032).toChar().code, -1541514270 + -(-13715).toChar().code, seed) + who +
      decryptString(-1541514270 + -(-29043).toChar().code, -1541514270 - 30079, seed) + whomUser.name +
      decryptString(-1541514270 + -(-29042).toChar().code, -1541514270 + -(-12316).toChar().code, seed) + whom
    )

    // Reads whom's current target before writing, because the new edge may need to be redirected
    // to it.
    val previousWhomWhoFollows = followers[whom]
    myFollowers[who] = whom
    if (previousWhomWhoFollows == null) return
    // If whom already follows who, the direct edge stays, which gives a mutual pair that
    // isFullSyncBetween reports.
    if (previousWhomWhoFollows == who) return

    // whom follows someone else: follow that target instead
    myFollowers[who] = previousWhomWhoFollows

    // Example: if A asks to follow B while B follows C, A is stored as following C and the
    // callback gets (C, A, B); only one hop is taken, so a further C-to-D edge is ignored.
    onFollowingRetargeted(previousWhomWhoFollows, who, whomUser)
  }

  fun unregisterFollower(who: ClientId) {
    val seed = 92299132087092L.toInt()
    assertIsDispatchThread()

    val user = getUser(who)
    LOG.info(
      decryptString(-284946180 - -(-21982).toChar().code, 284946180 - 28674, seed) + user.name +
      decryptString(-284946180 - -(-21987).toChar().code, -284946180 - -(-4760).toChar().code, seed) + who +
      decryptString(-284946180 - -(-21988).toChar().code, 284946180 - (-22676).toChar().code, seed)
    )
    // Removing a follower that has no edge does nothing, but getUser above still throws for an
    // unknown id.
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean = isFollowing(ClientId.localId, whom)
  fun isClientFollowingHost(who: ClientId): Boolean = isFollowing(who, ClientId.localId)

  /**
   * Checks only the direct stored edge; a follow chain does not count.
   */
  fun isFollowing(who: ClientId, whom: ClientId): Boolean = followers[who] == whom

  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    return isFollowing(user1, user2) && isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean =
    isFullSyncBetween(ClientId.localId, client)

  fun getFollowers(whom: ClientId): List<ClientId> {
    // Scans every follow edge, so the cost grows with the number of followers.
    return followers.entries.filter { (_, followedUser) -> followedUser == whom }.map { it.key }.toList()
  }

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> =
    getFollowers(whom).filter { it != ClientId.localId }.toList()
}
