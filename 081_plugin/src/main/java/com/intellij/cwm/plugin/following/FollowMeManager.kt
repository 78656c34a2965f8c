/*
 * Keeps a per-project registry of collaborating users, their properties and who follows whom,
 * exposed as read-only reactive maps. registerUser adds a user model and assigns a color bucket.
 * It also links the user's properties to the matching connectable user, and it ties all removal to
 * the given lifetime. Follow edges are stored one per follower. registerFollower redirects a new
 * follower one hop when its target already follows someone else. Subclasses supply the
 * dispatch-thread check that guards most methods and the callback for redirected following.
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

    private val LOG: Logger = Logger.getInstance(FollowMeManager::class.java)
  }

  private var nextId: Int = 0

  private val myUsers: ViewableMap<ClientId, RdUserModel> = ViewableMap()

  private val myUserProperties: ViewableMap<RdUserId, RdUserProperties> = ViewableMap()

  /**
   * Key is the follower and value is its target, so each user follows at most one user at a time.
   */
  private val myFollowers: ViewableMap<ClientId, ClientId> = ViewableMap() // who -> whom

  private val myConnectableUsers: ViewableMap<ClientId, ConnectableUser> = ViewableMap()

  val telephonyUsersCounter: OptProperty<Int> = OptProperty(0)

  init {
    // Each user added to myUsers gets a ConnectableUser entry for the manager's lifetime, and its
    // connected flag starts as true.
    myUsers.flowInto(lifetime, myConnectableUsers) { user -> ConnectableUser(user, Property(true)) }
  }

  // Used purely for coloring users; holds allocated color buckets for users
  private val occupiedColorBuckets: MutableList<Int> = mutableListOf()

  val users: IViewableMap<ClientId, RdUserModel>
    get() = myUsers

  val connectableUsers: IViewableMap<ClientId, ConnectableUser>
    get() = myConnectableUsers

  val connectedUsers: Map<ClientId, ConnectableUser>
    get() = myConnectableUsers.toMap().filterValues { it.connected.value }

  val userProperties: IViewableMap<RdUserId, RdUserProperties>
    get() = myUserProperties

  val followers: IViewableMap<ClientId, ClientId>
    get() = myFollowers

  protected abstract fun assertIsDispatchThread()

  internal fun initializeHostUser(lifetime: Lifetime) {
    registerUser(lifetime, ClientId.localId, BackendUserSettings.hostUserName)
  }

  fun registerUser(lifetime: Lifetime, clientId: ClientId, userName: String) {
    assertIsDispatchThread()

    assert(!users.containsKey(clientId)) { "user is already registered: $clientId" }

    // assign color
    val colorBucket: Int = CodeWithMeColors.calculateColorBucketForUser(userName, occupiedColorBuckets)
    // The bucket is recorded so later users avoid it. Termination removes one occurrence of this
    // value, which frees it again.
    occupiedColorBuckets.add(colorBucket)

    val userId = RdUserId(clientId.value)
    val properties = RdUserProperties()
    // mirror the connection state of the matching connectable user into the user properties
    connectableUsers.view(lifetime) { connectableUserLifetime, entry ->
      if (entry.key.value != userId.clientIdValue) return@view
      entry.value.connected.flowInto(connectableUserLifetime, properties.connected)
    }
    myUserProperties[userId] = properties

    val user = RdUserModel(userId, userName, colorBucket)
    myUsers[clientId] = user
    LOG.debug { "$userName is registered on client id=${clientId.value}" }
    // Teardown removes the user's own follow edge and every edge pointing at the user, so no
    // remaining follower targets a user who is gone.
    lifetime.onTermination {
      assertIsDispatchThread()

      assert(users.containsKey(clientId)) { "user is not registered: ${clientId.value}" }

      LOG.debug { "$userName is unregistered on client id=${clientId.value}" }

      occupiedColorBuckets.remove(colorBucket)
      myUsers.remove(clientId)
      myUserProperties.remove(userId)
      myFollowers.remove(clientId)
      // Iterates over a list copy because entries are removed from the map during the loop.
      for ((follower, target) in followers.toList()) {
        if (target == clientId) myFollowers.remove(follower)
      }
    }
  }

  fun getUser(clientId: ClientId): RdUserModel {
    assertIsDispatchThread()
    return users[clientId] ?: error("no user registered for $clientId")
  }

  fun getUserProperties(rdUserId: RdUserId): RdUserProperties? {
    assertIsDispatchThread()
    return userProperties[rdUserId]
  }

  @Deprecated(message = "Do not use. To be removed after ClientId -> RdUserId")
  fun getUserProperties(clientId: ClientId): RdUserProperties {
    assertIsDispatchThread()
    val userId = RdUserId(clientId.value)
    return userProperties[userId] ?: error("no user properties registered for $clientId")
  }

  /**
   * Called when a follower is redirected: transitiveFollowId is the new target, and whomUser is
   * the user originally asked for.
   */
  protected abstract fun onFollowingRetargeted(transitiveFollowId: ClientId, who: ClientId, whomUser: RdUserModel)

  fun registerFollower(who: ClientId, whom: ClientId) {
    assertIsDispatchThread()

    assert(who != whom) { "follow myself? $who" }

    val from = getUser(who)
    val to = getUser(whom)
    LOG.info("${from.name}(${who}) follows to ${to.name}(${whom})")

    // if the target itself follows someone, the follower is retargeted to that user
    val currentTargetId = myFollowers[whom]
    myFollowers[who] = whom
    if (currentTargetId == null || currentTargetId == who) return

    myFollowers[who] = currentTargetId
    onFollowingRetargeted(currentTargetId, who, to)
  }

  fun unregisterFollower(who: ClientId) {
    assertIsDispatchThread()

    val user = getUser(who)
    LOG.info("${user.name}(${who}) stopped following")

    // Only who's own edge is dropped. Users following who keep their edge.
    myFollowers.remove(who)
  }

  fun isHostFollowingClient(whom: ClientId): Boolean = isFollowing(ClientId.localId, whom)

  fun isClientFollowingHost(who: ClientId): Boolean = isFollowing(who, ClientId.localId)

  fun isFollowing(who: ClientId, whom: ClientId): Boolean {
    // Checks only a direct edge, so following through a redirected chain is not counted.
    return followers[who] == whom
  }

  /**
   * Full sync means a mutual pair, with each user directly following the other.
   */
  fun isFullSyncBetween(user1: ClientId, user2: ClientId): Boolean {
    if (!isFollowing(user1, user2)) return false
    return isFollowing(user2, user1)
  }

  fun isFullSyncBetweenHostAndClient(client: ClientId): Boolean {
    if (!isFollowing(ClientId.localId, client)) return false
    return isFollowing(client, ClientId.localId)
  }

  /**
   * Scans every edge, so the cost grows with the number of followers.
   */
  fun getFollowers(whom: ClientId): List<ClientId> {
    return followers
      .filterValues { it == whom }
      .keys
      .toList()
  }

  fun getFollowersWithoutHost(whom: ClientId): List<ClientId> {
    return getFollowers(whom).filterNot { it == ClientId.localId }
  }
}
