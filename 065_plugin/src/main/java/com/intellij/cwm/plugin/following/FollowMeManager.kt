/*
 * Keeps the session's user registry and a follow graph in which each client follows at most one
 * other client. Registering a user picks a color bucket, creates its properties and adds it to the
 * users map, which is mirrored into connectable users; when the registration lifetime ends, all of
 * this is undone and follow edges to and from that user are dropped. A follow request aimed at
 * someone who already follows a third user is redirected one step and reported through the
 * subclass hook. Log and error texts come from a companion decoder that caches each result. The
 * subclass supplies the dispatch-thread check that most entry points run first.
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

abstract class FollowMeManager(private val lifetime: Lifetime) {
  companion object {
    fun getInstance(project: Project): FollowMeManager = project.service()

    private val LOG = logger<FollowMeManager>()

    // Message texts are stored encoded and decoded on first use
    private val STRING_MASK = intArrayOf(99, 40, 101, 77, 67, 36, 38)

    private val STRING_KEYS = intArrayOf(
      58, 48, 75, 201, 126, 9, 194, 166, 179, 83,
      70, 78, 224, 172, 11, 180, 189, 178, 36, 246,
      66, 46, 89, 165, 169, 112, 30, 10, 31, 95,
      92, 16, 88, 227, 134, 35, 65, 40, 232, 97,
      60, 120, 51, 213, 223, 132, 177, 14, 208, 118,
      56, 155, 234, 236, 150, 251, 90, 233, 81, 139,
      54, 191, 195, 235, 105, 152, 159, 2, 141, 3,
      193, 248, 127, 211, 106, 146, 190, 149, 238, 0,
      148, 20, 107, 157, 240, 198, 72, 144, 133, 39,
      130, 226, 215, 1, 171, 69, 5, 98, 62, 26,
      79, 23, 124, 28, 41, 76, 37, 216, 218, 188,
      99, 242, 205, 103, 96, 145, 241, 228, 219, 182,
      217, 204, 47, 237, 185, 214, 63, 135, 199, 67,
      200, 164, 91, 161, 29, 59, 136, 18, 212, 4,
      192, 94, 206, 207, 109, 239, 254, 197, 27, 121,
      114, 210, 154, 45, 50, 119, 17, 25, 73, 175,
      247, 34, 131, 85, 117, 168, 230, 250, 147, 160,
      100, 57, 33, 137, 255, 181, 196, 101, 61, 203,
      151, 163, 21, 84, 42, 53, 252, 52, 13, 253,
      158, 71, 231, 113, 55, 187, 123, 24, 15, 19,
      174, 6, 220, 183, 87, 115, 245, 22, 221, 129,
      86, 140, 104, 167, 82, 12, 244, 68, 38, 125,
      156, 80, 122, 102, 110, 186, 116, 243, 8, 176,
      93, 44, 138, 222, 77, 229, 162, 32, 7, 249,
      142, 64, 170, 143, 202, 173, 225, 209, 49, 108,
      153, 128, 43, 184, 74, 111
    )

    private val encodedStrings: Array<String?> = arrayOfNulls<String>(33).also { table ->
      val count = unpackStrings("", 8, 16, table, 0)
      unpackStrings("", 13, 60, table, count)
    }

    private val decodedStrings = arrayOfNulls<String>(33)

    // Each packed chunk is preceded by its length; the first chunk length is given separately
    private fun unpackStrings(packed: String, firstLength: Int, key: Int, table: Array<String?>, start: Int): Int {
      // Returns the index after the last slot filled, so a second call can continue from it. Each
      // character is XORed with the key and with a mask entry that repeats every 7 positions, and
      // each result is interned.
      var count = start
      var offset = 0
      var length = firstLength
      while (true) {
        val chars = packed.substring(offset, offset + length).toCharArray()
        for (i in chars.indices) {
          chars[i] = (chars[i].code xor (key xor STRING_MASK[i % 7])).toChar()
        }
        table[count++] = String(chars).intern()
        offset += length
        if (offset >= packed.length) {
          return count
        }
        // The character right after a chunk gives the next chunk's length as its code value.
        length = packed[offset].code
        offset++
      }
    }

    private fun decryptString(id: Int, key: Int, seed: Int): String {
      // The slot comes from id and seed mixed with a fixed constant and cut to 16 bits. A decoded
      // slot is cached, so later calls for it return the stored string.
      val index = (id xor seed xor 0x3046) and 0xffff
      decodedStrings[index]?.let { return it }
      val chars = encodedStrings[index]!!.toCharArray()
      // The first encoded character picks a shift from the table. The shift is subtracted from the
      // low byte and the next byte of key xor seed, and a result below zero wraps into 0..255.
      val shift = STRING_KEYS[chars[0].code and 0xff]
      val mixed = key xor seed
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
          // Even and odd positions keep separate keys. After each character its key is rotated
          // right by 3 within 8 bits and mixed with the decoded character; for example, 0x01
          // rotates to 0x20.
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

  private var nextId: Int = 0

  private val myUsers = ViewableMap<ClientId, RdUserModel>()
  val users: IViewableMap<ClientId, RdUserModel> get() = myUsers

  private val myUserProperties = ViewableMap<RdUserId, RdUserProperties>()
  val userProperties: IViewableMap<RdUserId, RdUserProperties> get() = myUserProperties

  /**
   * Maps a follower to the user it follows. A key appears at most once, so each user follows at
   * most one other.
   */
  private val myFollowers = ViewableMap<ClientId, ClientId>()
  val followers: IViewableMap<ClientId, ClientId> get() = myFollowers

  private val myConnectableUsers = ViewableMap<ClientId, ConnectableUser>()
  val connectableUsers: IViewableMap<ClientId, ConnectableUser> get() = myConnectableUsers

  /**
   * Builds a new snapshot on every read, keeping only entries whose connected flag is true at that
   * moment.
   */
  val connectedUsers: Map<ClientId, ConnectableUser> get() {
    return myConnectableUsers.toMap().filter { it.value.connected.value }
  }

  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

  init {
    // For the manager's lifetime, each user model is mirrored into a connectable user whose
    // connected flag starts as true.
    myUsers.flowInto(this.lifetime, myConnectableUsers) { user ->
      ConnectableUser(user, Property(true))
    }
  }

  /**
   * Holds buckets already handed out. As an Int list it may hold a bucket more than once, and
   * removal drops a single occurrence.
   */
  private val occupiedColorBuckets = mutableListOf<Int>()

  protected fun initializeHostUser(lifetime: Lifetime) {
    // The host is registered under the local id, and the given lifetime decides when it is removed
    // again.
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    assertIsDispatchThread()
    // A duplicate registration is caught here only when assertions are enabled.
    assert(clientId !in users) { decryptString(870054463, -870040266, 78714735676029L.toInt()) + clientId }
    // The buckets taken so far are passed in, and the chosen one is recorded before any other
    // registration can run.
    val colorBucket = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    occupiedColorBuckets.add(colorBucket)
    val userId = RdUserId(clientId.value)
    val rdUserProperties = RdUserProperties().also {
      // The properties' connected flag follows the connectable user with the same client id value,
      // bound for that entry's lifetime. The subscription itself lasts as long as this
      // registration.
      connectableUsers.view(lifetime) { connectableUserLifetime, event ->
        if (event.key.value == userId.clientIdValue) {
          event.value.connected.flowInto(connectableUserLifetime, it.connected)
        }
      }
    }
    myUserProperties[userId] = rdUserProperties
    // Inserted after the properties, so code reacting to the new user can already find them.
    // Through the mirror set up in init, this insert also creates the connectable user.
    myUsers[clientId] = RdUserModel(userId, userName, colorBucket)
    LOG.debug {
      decryptString(870054462, -870027424, 78714735676029L.toInt()) + userName +
      decryptString(870054461, 870053671, 78714735676029L.toInt()) + clientId.value
    }
    // Teardown reverses registration and also clears every follow edge that involves this user, so
    // no edge points at a removed user.
    lifetime.onTermination {
      assertIsDispatchThread()
      assert(clientId in users) { decryptString(891314951, -891315586, 6168464347996L.toInt()) + clientId.value }
      LOG.debug {
        decryptString(891314948, -891308636, 6168464347996L.toInt()) + userName +
        decryptString(891314949, 891292037, 6168464347996L.toInt()) + clientId.value
      }
      occupiedColorBuckets.remove(colorBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(userId)

      myFollowers.remove(clientId)
      // The entries are copied with toList first, so removing from the map during the loop does
      // not touch the collection being iterated.
      for ((follower, whom) in followers.toList()) {
        if (whom == clientId) {
          myFollowers.remove(follower)
        }
      }
    }
  }

  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    // An unknown client makes this throw IllegalStateException rather than return null.
    return users[clientId] ?: error(decryptString(1304716828, -1304693476, 24379539084882L.toInt()) + clientId)
  }

  /**
   * Returns null for an unknown id, unlike the deprecated overload, which throws.
   */
  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated("Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()
    val userId = RdUserId(clientId.value)
    return userProperties[userId] ?: error(decryptString(1437583949, 1437595421, 22202123549185L.toInt()) + clientId)
  }

  fun registerFollower(who: ClientId, whom: ClientId) {
    assertIsDispatchThread()

    assert(who != whom) { decryptString(-276617260, 276607934, 24833224284063L.toInt()) + who }
    val whoModel = getUser(who)
    val whomModel = getUser(whom)
    LOG.info(decryptString(-276617257, -276618708, 24833224284063L.toInt()) + whoModel.name +
             decryptString(-276617258, -276609569, 24833224284063L.toInt()) + who +
             decryptString(-276617271, 276622243, 24833224284063L.toInt()) + whomModel.name +
             decryptString(-276617272, 276619018, 24833224284063L.toInt()) + whom)

    // Reads what the target itself follows before who's edge is written.
    val previousWhom = followers[whom]

    myFollowers[who] = whom
    // There is nothing to redirect when the target follows nobody or already follows who, so a
    // mutual pair stays mutual.
    if (previousWhom == null || previousWhom == who) {
      return
    }
    // Otherwise who follows the target's target instead, and only one step is taken. For example,
    // if C follows B and A asks to follow C, A ends up following B, and the hook receives B, A and
    // C's model.
    myFollowers[who] = previousWhom
    onFollowingRetargeted(previousWhom, who, whomModel)
  }

  fun unregisterFollower(who: ClientId) {
    assertIsDispatchThread()
    val whoModel = getUser(who)
    LOG.info(decryptString(-1069058168, 1069067581, 105856989874141L.toInt()) + whoModel.name +
             decryptString(-1069058161, -1069064086, 105856989874141L.toInt()) + who +
             decryptString(-1069058162, 1069066419, 105856989874141L.toInt()))

    // Removes only who's own edge; anyone following who keeps following.
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean =
    isFollowing(ClientId.localId, whom)

  fun isClientFollowingHost(who: ClientId): Boolean =
    isFollowing(who, ClientId.localId)

  fun isFollowing(who: ClientId, whom: ClientId): Boolean =
    followers[who] == whom

  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean =
    isFollowing(user1, user2) && isFollowing(user2, user1)

  /**
   * Gives the same result as isFullSyncBetween with the host as the first user.
   */
  fun isFullSyncBetweenHostAndClient(client: ClientId) =
    isFollowing(ClientId.localId, client) && isFollowing(client, ClientId.localId)

  /**
   * Scans every edge, so the cost grows with the number of followers.
   */
  fun getFollowers(whom: ClientId): List<ClientId> =
    followers.entries.filter { (_, whomClient) -> whomClient == whom }
      .map { (fromClientId, _) -> fromClientId }
      .toList()

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> =
    getFollowers(whom).filter { it != ClientId.localId }.toList()

  /**
   * Called with the redirected target, the follower, and the model of the user the follower first
   * asked to follow.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  /**
   * Called first by registration and teardown, the user and property getters, and both follower
   * mutators; the subclass decides how a wrong thread is reported.
   */
  protected abstract fun assertIsDispatchThread()
}
